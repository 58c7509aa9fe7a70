/*
 * Stand-in for the SMS verification service's SDK. No text message is sent: the 6-digit code made
 * for a valid mobile number is written to the log (tag "SMSSDK") in its place, and checked later.
 * Listeners are called from another thread, with the service's error codes: 3002 invalid number,
 * 4015 wrong code, 4017 code expired.
 */
package cn.jpush.sms;

import android.content.Context;
import android.util.Log;

import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class SMSSDK {
    private static final long VALID_MILLIS = 5 * 60 * 1000;
    private static SMSSDK instance;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> sentAt = new HashMap<>();
    private final Random random = new Random();

    public static synchronized SMSSDK getInstance() {
        if (instance == null) {
            instance = new SMSSDK();
        }
        return instance;
    }

    /**
     * This stub has an empty body and sets nothing up, so the other calls work without it. The
     * real SDK does its setup in this call.
     */
    public void initSdk(Context context) {
    }

    public void getSmsCodeAsyn(final String phone, String templateId, final SmscodeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (phone == null || !phone.matches("1\\d{10}")) {
                    listener.getCodeFail(3002, "无效的手机号码");
                    return;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                synchronized (codes) {
                    codes.put(phone, code);
                    sentAt.put(phone, System.currentTimeMillis());
                }
                Log.i("SMSSDK", phone + " 的验证码：" + code);
                listener.getCodeSuccess(UUID.randomUUID().toString());
            }
        }).start();
    }

    public void checkSmsCode(final String phone, final String code, final SmscheckListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String expected;
                long age;
                synchronized (codes) {
                    expected = codes.get(phone);
                    age = expected == null ? 0 : System.currentTimeMillis() - sentAt.get(phone);
                    if (expected != null && expected.equals(code)) {
                        codes.remove(phone);
                    }
                }
                if (expected != null && age > VALID_MILLIS) {
                    listener.checkCodeFail(4017, "验证码超时");
                } else if (expected == null || !expected.equals(code)) {
                    listener.checkCodeFail(4015, "验证码不正确");
                } else {
                    listener.checkCodeSuccess(UUID.randomUUID().toString());
                }
            }
        }).start();
    }
}
