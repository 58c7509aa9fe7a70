/*
 * Stand-in for the SMS verification service's listener of a code request (see SMSSDK).
 */
package cn.jpush.sms.listener;

public interface SmscodeListener {
    void getCodeSuccess(String uuid);

    void getCodeFail(int errCode, String errMsg);
}
