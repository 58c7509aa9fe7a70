/*
 * Stand-in for the SMS verification service's listener of a code check (see SMSSDK).
 */
package cn.jpush.sms.listener;

public interface SmscheckListener {
    void checkCodeSuccess(String uuid);

    void checkCodeFail(int errCode, String errMsg);
}
