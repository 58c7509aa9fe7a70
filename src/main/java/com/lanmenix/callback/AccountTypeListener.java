/*
 * Declares the callback that receives the chosen account type as a string.
 */
package com.lanmenix.callback;

// 账户类型选择回调："1" 正式，"0" 临时
public interface AccountTypeListener {
    void onAccountTypeChanged(String typeString);
}
