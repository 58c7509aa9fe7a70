/*
 * Declares the three steps of a background task, each keyed by task id.
 */
package com.lanmenix.callback;

// 后台任务回调：performRequest 在工作线程运行，结果回到主线程
public interface TaskCallback {
    boolean performRequest(int id);

    void onTaskSuccess(int id);

    void onTaskFailure(int id);
}
