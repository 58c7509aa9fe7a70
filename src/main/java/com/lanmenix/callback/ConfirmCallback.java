/*
 * Declares the callback told whether the user confirmed a dialog.
 */
package com.lanmenix.callback;

// 确认对话框回调
public interface ConfirmCallback {
    void onConfirm(boolean isConfirm);
}
