/*
 * Declares the callback that receives a picked date as text.
 */
package com.lanmenix.callback;

// 日期选择回调，日期格式 yyyy-MM-dd
public interface DatePickCallback {
    void onDatePicked(String date);
}
