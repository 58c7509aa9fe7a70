/*
 * Robolectric tests of the main screen. A saved login skips the login form on restart until the
 * user quits, and a card past its lost date is not let back in. The three tabs switch fragments
 * and swap text colours and icons. The update question downloads and installs the new package, an
 * update with no file size is skipped, and back must be pressed twice to leave. SELECTED and
 * NORMAL hold each tab's icon in tab order, indexed by tab number.
 */
package com.lanmenix.jobs;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.popwindow.ConfirmPopup;
import com.lanmenix.prefs.SessionPrefs;
import com.lanmenix.test.AppTest;
import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Staying logged in, the tabs and the update, and leaving with back. */
public class MainScreenTest extends AppTest {
    private static final int[] SELECTED = {R.drawable.tab_main_selected, R.drawable.tab_bill_selected,
            R.drawable.tab_mine_selected};
    private static final int[] NORMAL = {R.drawable.tab_main_normal, R.drawable.tab_bill_normal,
            R.drawable.tab_mine_normal};

    private static TabWidget tabs(AccountMain main) {
        return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
    }

    /** The update question, among the dialogs shown (the tabs show their own progress dialogs). */
    private static Dialog question() {
        // Returns the first ConfirmPopup found; null means the question has not been shown yet.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ConfirmPopup) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void staysLoggedInUntilQuit() throws Exception {
        AccountLogin first = launch(AccountLogin.class);
        enterLogin(first, USER, PASSWORD);
        waitForStart(first);
        // the app started anew: the address is not yet read from the setting, and the system resumes
        // no screen that finished in onCreate
        ApiService.serverUrl = "http://127.0.0.1:1";
        ActivityController<AccountLogin> again = Robolectric.buildActivity(AccountLogin.class).create();
        // A login screen that finishes in onCreate is not moved further, as the system would not
        // resume it; its start of AccountMain is still caught.
        if (!again.get().isFinishing()) {
            again.start().resume();
        }
        AccountMain main = launch(AccountMain.class, waitForStart(again.get()));
        waitFor(() -> question() != null); // its QueryVersion reached the saved address

        // Tab 2 holds the quit button.
        tabs(main).getChildAt(2).performClick();
        waitFor(() -> main.findViewById(R.id.mine_quit) != null);
        click(main, R.id.mine_quit);
        AccountLogin login = launch(AccountLogin.class, waitForStart(main));
        // After quitting, the login screen stays and starts nothing, so the login is no longer
        // saved.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void cardPastItsLostDateIsNotLetInAgain() throws Exception {
        AccountLogin first = launch(AccountLogin.class);
        enterLogin(first, "20230003", PASSWORD); // LostDate: yesterday
        waitForStart(first);
        // A fresh login screen must not forward to the main screen for this card.
        AccountLogin again = launch(AccountLogin.class);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void tabsSwitchAndNewVersionIsInstalled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountMain main = login();
        TabWidget tabs = tabs(main);
        // The order 1, 2, 0 checks every tab, ending with a switch back to the first.
        for (int i : new int[]{1, 2, 0}) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Fragments are tagged with their tab number as text.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("" + i).isVisible());
            for (int j = 0; j < 3; j++) {
                View tab = tabs.getChildAt(j);
                // Exactly the clicked tab must show the selected colour and icon; all the others
                // show the normal ones.
                assertEquals(j == i ? 0xFF03A9F4 : 0xFF333333,
                        ((TextView) tab.findViewById(R.id.tab_item_text)).getCurrentTextColor());
                assertEquals(j == i ? SELECTED[j] : NORMAL[j], shadowOf(((ImageView)
                        tab.findViewById(R.id.tab_item_image)).getDrawable()).getCreatedFromResId());
            }
        }

        waitFor(() -> question() != null);
        Dialog ask = question();
        // The question must name the server's version.
        assertTrue(text(ask.getWindow().getDecorView(), R.id.popup_confirm_message).contains("4.0.21.0101"));
        ask.findViewById(R.id.popup_confirm_ok).performClick();
        // Confirming downloads the package and starts the installer view on it.
        Intent install = waitForStart(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ZYTK35.apk", install.getData().getLastPathSegment());
        // The file on disk and the notification's progress and maximum must all equal the full
        // 40960 bytes.
        assertEquals(40960, new File(main.getExternalCacheDir(), "ZYTK35.apk").length());
        Notification note = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals(40960, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(40960, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The main screen finishes once the installer has started.
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateWithoutAFileSizeIsNotDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountMain main = login();
        waitFor(() -> question() != null);
        // Before confirming, the stored QueryVersion answer is replaced with one whose FileSize is
        // empty, so the download step reads no size.
        new SessionPrefs(app, "QueryVersion.aspx").setStoredValue("<Response><ResultCode>1</ResultCode>"
                + "<Version>4.0.21.0101</Version><FileSize></FileSize></Response>");
        question().findViewById(R.id.popup_confirm_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No installer starts, and the screen stays open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        AccountMain main = login();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the hint toast.
        assertTrue(main.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回键退出" + main.getString(R.string.app_name), latestToast());
        assertFalse(main.isFinishing());
        // A second back press right after finishes the screen.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
