/*
 * Uses the parent's result page with a payment title. Only an int Flag of exactly 1 counts as
 * success, so a missing extra (0) shows failure.
 */
package com.lanmenix.success;

//支付结果，extra "Flag"：1 成功，2 失败；页面与完成按钮同 RechargeSuccess
public class PaySuccess extends RechargeSuccess {

    @Override
    protected String getTitleText() {
        return "支付结果";
    }

    @Override
    protected String getMessage() {
        return getIntent().getIntExtra("Flag", 0) == 1 ? "支付成功" : "支付失败";
    }
}
