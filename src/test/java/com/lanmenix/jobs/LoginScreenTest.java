/*
 * Robolectric tests of the edges of the login screen. A server address saved in preferences is
 * shown and can be replaced. A login from a second device id is sent to DeviceChange and bound
 * with the SMS code. A login with no server listening shows the network error without moving on.
 * NOWHERE is a local port where nothing answers, used wherever a request must fail.
 */
package com.lanmenix.jobs;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.account.DeviceChange;
import com.lanmenix.account.ServerSetting;
import com.lanmenix.prefs.SharedPrefs;
import com.lanmenix.test.AppTest;
import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server setting, changing the device, and a login that gets no answer. */
public class LoginScreenTest extends AppTest {
    private static final String NOWHERE = "http://127.0.0.1:1";

    @Test
    public void savedServerAddressIsUsed() throws Exception {
        // The Flag preference holds the server address. The setting screen must show it and, once
        // the new address is saved, send the login to the test server.
        new SharedPrefs(app).putString("Flag", NOWHERE);
        AccountLogin login = launch(AccountLogin.class);
        click(login, R.id.account_login_setting);
        ServerSetting setting = launch(ServerSetting.class, waitForStart(login));
        assertEquals(NOWHERE, text(setting, R.id.server_setting_url));
        type(setting, R.id.server_setting_url, server.getUrl());
        click(setting, R.id.server_setting_save);
        assertTrue(setting.isFinishing());
        // The login succeeds only if the newly saved address is used.
        enterLogin(login, USER, PASSWORD);
        assertEquals(AccountMain.class.getName(), waitForStart(login).getComponent().getClassName());
    }

    /** Logs in on one phone, then on another (a fresh install), which the server refuses. */
    private ActivityController<AccountLogin> loginFromAnotherPhone() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's shadow supplies the device id the app reads.
        shadowOf(phone).setDeviceId("PHONE-1");
        login();
        // Clears the logged-in flag, so the next login screen waits for a new login.
        new ApiService(app).setLogin(false);
        shadowOf(phone).setDeviceId("PHONE-2");
        // A new login screen, built with the second device id in place.
        ActivityController<AccountLogin> screen = Robolectric.buildActivity(AccountLogin.class).setup();
        enterLogin(screen.get(), USER, PASSWORD);
        return screen;
    }

    @Test
    public void newDeviceIsBoundWithSmsCode() throws Exception {
        AccountLogin login = loginFromAnotherPhone().get();
        DeviceChange change = launch(DeviceChange.class, waitForStart(login));

        click(change, R.id.btn_ver_code);
        // The SMS send shows up in the log under the SMSSDK tag, and the phone row appears with
        // the masked number.
        waitFor(() -> !ShadowLog.getLogsForTag("SMSSDK").isEmpty()
                && change.findViewById(R.id.ll_phone_num).getVisibility() == View.VISIBLE);
        assertEquals("138****8000", text(change, R.id.tv_phone_num));
        String sms = ShadowLog.getLogsForTag("SMSSDK").get(0).msg;
        // The code is the last six characters of the logged message.
        String code = sms.substring(sms.length() - 6);
        // Changing only the first digit gives a wrong code of the same length: 123456 becomes
        // 023456, and 023456 becomes 123456.
        type(change, R.id.et_ver_code, (code.startsWith("0") ? "1" : "0") + code.substring(1));
        click(change, R.id.btn_ok);
        waitFor(() -> "验证码不正确".equals(latestToast()));
        assertFalse(change.isFinishing());

        type(change, R.id.et_ver_code, code);
        click(change, R.id.btn_ok);
        waitFor(change::isFinishing);
        assertEquals("绑定成功！", latestToast());
        enterLogin(login, USER, PASSWORD);
        assertEquals(AccountMain.class.getName(), waitForStart(login).getComponent().getClassName());
    }

    @Test
    public void loginWithoutAnswerAfterDeviceRefusalShowsTheNetworkError() throws Exception {
        ActivityController<AccountLogin> screen = loginFromAnotherPhone();
        // The refusal first sends the screen to DeviceChange.
        assertEquals(DeviceChange.class.getName(), waitForStart(screen.get()).getComponent().getClassName());
        // back from DeviceChange, with the server setting pointed where nothing listens
        new SharedPrefs(app).putString("Flag", NOWHERE);
        // Pausing and resuming lets the screen pick up the changed Flag, as on return from
        // DeviceChange.
        screen.pause().resume();
        enterLogin(screen.get(), USER, PASSWORD);
        waitFor(() -> "网络连接失败，请检查网络".equals(latestToast()));
        // After the failure the progress dialog must be closed and no screen started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
