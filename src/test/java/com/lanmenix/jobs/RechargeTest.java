/*
 * Opens three home functions by index through openFunction: bank recharge 0, my dormitory 7 and
 * logistics recharge 8. It checks balances held by the server, toasts and started intents. The
 * bank and logistics flows end in RechargeSuccess after WalletTest.enterPassword, while the
 * dormitory function only starts an intent for the platform's MainUserActivity. A user from
 * loginTemp, who has no bank card or dormitory account, is turned away by toasts.
 */
package com.lanmenix.jobs;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.Recharge;
import com.lanmenix.account.RechargeRoad;
import com.lanmenix.success.RechargeSuccess;
import com.lanmenix.test.AppTest;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;
import com.sollator.zqxy.ui.MainUserActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import static com.lanmenix.jobs.WalletTest.enterPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge, my dormitory and the logistics recharge. */
public class RechargeTest extends AppTest {

    @Test
    public void rechargeFromTheBankCardGrowsTheWallet() throws Exception {
        AccountMain main = login();
        openFunction(main, "0");
        Recharge recharge = launch(Recharge.class, waitForStart(main));
        assertEquals("7890", text(recharge, R.id.recharge_bank_num));
        type(recharge, R.id.recharge_money, "50.00");
        click(recharge, R.id.recharge_next);
        enterPassword(PAY_PASSWORD);
        // the screen handles no answer for a while, so several status answers wait: one result opens
        while (!"306.80".equals(server.balance("10001", "1"))) {
            // Polls the server until the 50.00 recharge lands: 256.80 plus 50.00 gives 306.80.
            Thread.sleep(20);
        }
        // The pause, one idle of the main looper and a longer pause let the screen handle its
        // queued status answers before its started activities are read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1200);
        RechargeSuccess success = launch(RechargeSuccess.class, waitForStart(recharge));
        // Exactly one success screen was started; a second start would show up here.
        assertNull(shadowOf(recharge).getNextStartedActivity());
        assertEquals("充值成功", text(success, R.id.success_recharge_msg));
        assertEquals("306.80", server.balance("10001", "1"));
        click(success, R.id.success_recharge_done);
        assertTrue(recharge.isFinishing());
        // A lost card may not recharge.
        new ApiService(app).request("ReportLost.aspx", RequestBuilder.reportLost("10001", "1", PAY_PASSWORD));
        openFunction(main, "0");
        waitFor(() -> "账户状态异常，不能充值".equals(latestToast()));
    }

    @Test
    public void myDormitoryOpensThePlatformWithItsExtras() throws Exception {
        AccountMain main = login();
        openFunction(main, "7");
        Intent intent = waitForStart(main);
        assertEquals(MainUserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("10001", intent.getStringExtra("tellPhone"));
        assertEquals("2019", intent.getStringExtra("PrjID"));
        assertEquals(server.getUrl() + "/kailu/appI/api/", intent.getStringExtra("app_url"));
        assertEquals("我的宿舍", intent.getStringExtra("prijName"));
        // an answer without the platform's address is a failed platform login
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "<Response><ResultCode>1</ResultCode></Response>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        // serverUrl is static, so the app's following requests go to the bare server.
        ApiService.serverUrl = "http://127.0.0.1:" + bare.getAddress().getPort();
        openFunction(main, "7");
        waitFor(() -> "第三方平台登录异常，请稍后重试".equals(latestToast()));
        // stop(0) shuts the server down without waiting for open exchanges.
        bare.stop(0);
    }

    @Test
    public void logisticsRechargeMovesMoneyToTheDormitory() throws Exception {
        AccountMain main = login();
        openFunction(main, "8");
        RechargeRoad road = launch(RechargeRoad.class, waitForStart(main));
        // The dormitory's in-balance reads 53.80 and the wallet 256.80; moving 20.00 leaves the
        // wallet at 236.80.
        assertEquals("53.80", text(road, R.id.recharge_road_in_balance));
        assertEquals("256.80", text(road, R.id.wallet_opt_balance));
        type(road, R.id.wallet_opt_money, "20.00");
        ArrayList<View> next = new ArrayList<>();
        // The next button is found by its visible text, and the first match is clicked.
        road.getWindow().getDecorView().findViewsWithText(next, "下一步", View.FIND_VIEWS_WITH_TEXT);
        next.get(0).performClick();
        enterPassword(PAY_PASSWORD);
        RechargeSuccess success = launch(RechargeSuccess.class, waitForStart(road));
        assertEquals("充值成功", text(success, R.id.success_recharge_msg));
        assertEquals("236.80", server.balance("10001", "1"));
    }

    @Test
    public void userWithoutBankCardOrDormitoryAccountIsTold() throws Exception {
        // loginTemp signs in as user 20001, as the tellPhone extra below confirms.
        AccountMain main = loginTemp();
        openFunction(main, "0");
        waitFor(() -> "该账户未绑定银行卡".equals(latestToast()));
        openFunction(main, "8");
        waitFor(() -> "请先到\"我的宿舍\"绑定设备".equals(latestToast()));
        // Neither refusal starts an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The platform itself is where the phone gets bound, so 我的宿舍 still opens.
        openFunction(main, "7");
        assertEquals("20001", waitForStart(main).getStringExtra("tellPhone"));
    }
}
