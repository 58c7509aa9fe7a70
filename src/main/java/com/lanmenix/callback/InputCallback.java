/*
 * Declares the callback that receives the password the user entered.
 */
package com.lanmenix.callback;

// 密码输入回调
public interface InputCallback {
    void onPasswordEntered(String password);
}
