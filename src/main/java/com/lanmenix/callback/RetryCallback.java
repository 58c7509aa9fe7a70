/*
 * Declares the single no-argument callback that such a tap invokes.
 */
package com.lanmenix.callback;

// 标题栏右侧图标点击回调
public interface RetryCallback {
    void onRetry();
}
