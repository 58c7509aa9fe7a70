/*
 * Opens the home service functions 3 to 6 by index and checks the door list, locking and unlocking
 * a card, and the titles of the event and door-password screens. The report-lost screen runs under
 * an ActivityController so toggleFirstCard can pause and resume it. Each toggle goes through a
 * password dialog and a RechargeSuccess intent whose Flag carries the done message.
 */
package com.lanmenix.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.DoorAuthority;
import com.lanmenix.account.DoorPassword;
import com.lanmenix.account.Event;
import com.lanmenix.account.ReportLost;
import com.lanmenix.success.RechargeSuccess;
import com.lanmenix.test.AppTest;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Screens opened from the home page's service grid. */
public class ServiceGridTest extends AppTest {

    /**
     * Inflates the row fresh from the adapter and reads its status text.
     */
    static String status(ListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), R.id.report_lost_item_status);
    }

    /** Clicks the first card, enters the payment password and comes back to the reloaded list. */
    static void toggleFirstCard(ActivityController<ReportLost> screen, String password, String done) throws Exception {
        // Remembers the current alert so the wait below only passes once a new password dialog,
        // whose view is an EditText, has appeared.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ReportLost lost = screen.get();
        ListView list = (ListView) lost.findViewById(R.id.report_lost_list);
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        WalletTest.enterPassword(password);
        // The success intent is only read for its class and Flag, never launched.
        Intent success = waitForStart(lost);
        assertEquals(RechargeSuccess.class.getName(), success.getComponent().getClassName());
        assertEquals(done, success.getStringExtra("Flag"));
        screen.pause().resume();
    }

    @Test
    public void doorAuthorityListsTheDoors() throws Exception {
        AccountMain main = login();
        openFunction(main, "3");
        DoorAuthority doors = launch(DoorAuthority.class, waitForStart(main));
        final ListView list = (ListView) doors.findViewById(R.id.door_authority_list);
        // Three doors are listed; row 1 is checked for its name and address.
        waitFor(() -> list.getCount() == 3);
        assertEquals("图书馆", text(list.getAdapter().getView(1, null, list), R.id.door_item_name));
        assertEquals("图书馆一楼大厅", text(list.getAdapter().getView(1, null, list), R.id.door_item_addr));
    }

    @Test
    public void reportLostLocksAndUnlocksACard() throws Exception {
        AccountMain main = login();
        openFunction(main, "4");
        ActivityController<ReportLost> screen = Robolectric.buildActivity(ReportLost.class, waitForStart(main)).setup();
        final ListView list = (ListView) screen.get().findViewById(R.id.report_lost_list);
        waitFor(() -> list.getCount() == 3); // two cards and the footer
        assertEquals("有效", status(list, 0));
        toggleFirstCard(screen, PAY_PASSWORD, "挂失成功");
        // Both the count and the first row's new status must hold before the second card is
        // checked, and that card must still read valid.
        waitFor(() -> list.getCount() == 3 && status(list, 0).equals("挂失"));
        assertEquals("有效", status(list, 1));
        toggleFirstCard(screen, PAY_PASSWORD, "解挂成功");
        waitFor(() -> list.getCount() == 3 && status(list, 0).equals("有效"));
    }

    @Test
    public void unlockNeedsTheUnlockRight() throws Exception {
        AccountMain main = loginTemp();
        openFunction(main, "4");
        ActivityController<ReportLost> screen = Robolectric.buildActivity(ReportLost.class, waitForStart(main)).setup();
        final ListView list = (ListView) screen.get().findViewById(R.id.report_lost_list);
        // This user's list has two rows instead of three.
        waitFor(() -> list.getCount() == 2);
        // 112233 is the payment password this user is expected to have.
        toggleFirstCard(screen, "112233", "挂失成功");
        waitFor(() -> list.getCount() == 2 && status(list, 0).equals("挂失"));
        // Clicking the locked card again is refused by a toast, and the latest alert is still not
        // a password dialog.
        list.performItemClick(null, 0, 0);
        waitFor(() -> "您没有自助解挂的权限".equals(latestToast()));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
    }

    @Test
    public void eventAndDoorPasswordOpenWithTheirTitles() throws Exception {
        AccountMain main = login();
        // Functions 5 and 6 open screens whose shared title bar text is checked.
        openFunction(main, "5");
        Event event = launch(Event.class, waitForStart(main));
        assertEquals("活动", text(event.getWindow().getDecorView(), R.id.title_text));
        openFunction(main, "6");
        DoorPassword door = launch(DoorPassword.class, waitForStart(main));
        assertEquals("门禁密码", text(door.getWindow().getDecorView(), R.id.title_text));
    }
}
