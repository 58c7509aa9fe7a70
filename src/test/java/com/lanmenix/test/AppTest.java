/*
 * Base of the Robolectric job tests. Before each test it starts a new CardServer, stores its URL
 * in SharedPrefs under "Flag" and grants READ_PHONE_STATE. After each test it stops the server, so
 * no server state carries over from one test to the next. The static helpers drive screens: launch
 * runs an activity through its whole start-up, waitFor and waitForStart run the main looper until
 * the app has moved on, and login goes from the launcher screen through the login form to the
 * AccountMain it starts.
 */
package com.lanmenix.test;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.prefs.SharedPrefs;
import com.lanmenix.stub.CardServer;
import com.lanmenix.utility.MenuEntity;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs in-process, the "Flag" setting points at it, and
 * the screens are driven as a person drives them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String USER = "20230001";
    public static final String PASSWORD = "123456";
    public static final String PAY_PASSWORD = "666666";

    protected CardServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and getUrl then reports the port that was
        // bound.
        server = CardServer.start(0);
        new SharedPrefs(app).putString("Flag", server.getUrl());
        // The permission is granted before any screen starts, so code that checks it finds it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round first runs the tasks waiting on the main looper, so results posted from
            // other threads are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The test fails only after the ten-second limit. An exception thrown by the condition
            // ends the wait at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The 20 ms pause between rounds gives work on other threads, such as server calls,
            // time to finish.
            Thread.sleep(20);
        }
    }

    /** Waits until the activity starts another screen and hands back its intent. */
    public static Intent waitForStart(final Activity activity) throws Exception {
        // peek leaves the started intent queued while waiting. getNext then removes it, so each
        // call uses up one started screen, and the next call waits for a new one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Launches the screen that the intent names, as the system does. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are ready to be clicked and read.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static String latestToast() {
        // ShadowToast gives null when no toast has been shown, which StartApp uses to tell a
        // failed login from a successful one.
        return ShadowToast.getTextOfLatestToast();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        // Searching from the decor view covers the whole window, not just the content view.
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // The cast expects a TextView. A missing id gives a NullPointerException rather than an
        // empty string.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fills in the login screen (account type 正式) and presses 登录. */
    public static void enterLogin(AccountLogin login, String user, String password) {
        enterLogin(login, R.id.popup_account_type_official, user, password);
    }

    /** Fills in the login screen with the account type of that popup row and presses 登录. */
    public static void enterLogin(AccountLogin login, int accountType, String user, String password) {
        // The account type comes from a popup. Clicking the type field opens it, and the row with
        // the given id is clicked in the latest popup window before the fields are filled.
        click(login, R.id.account_login_acc_type);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(accountType).performClick();
        type(login, R.id.account_login_usr_name, user);
        type(login, R.id.account_login_password, password);
        click(login, R.id.account_login_bt);
    }

    /** Logs in from the launcher screen and opens the main screen that the login starts. */
    public AccountMain login() throws Exception {
        return login(R.id.popup_account_type_official, USER, PASSWORD);
    }

    /** Logs in with the 临时 account, which has no bank card, unlock right or dormitory account. */
    public AccountMain loginTemp() throws Exception {
        return login(R.id.popup_account_type_temp, "20230002", "654321");
    }

    private AccountMain login(int accountType, String user, String password) throws Exception {
        AccountLogin login = launch(AccountLogin.class);
        enterLogin(login, accountType, user, password);
        // The intent the login screen started is used to launch AccountMain, so the extras the
        // login put in it reach the main screen.
        return launch(AccountMain.class, waitForStart(login));
    }

    /** Clicks the home grid cell of the function with that code. */
    public static void openFunction(AccountMain main, String code) {
        GridView grid = (GridView) main.findViewById(R.id.main_fragment_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MenuEntity) grid.getItemAtPosition(i)).getCode().equals(code)) {
                // The cell's view is built from the adapter and passed with the position as both
                // position and id, matching what a tap on that cell would deliver.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        // Reached only when no cell has that code, for example when the logged-in account's menu
        // lacks the function.
        fail("no grid cell " + code);
    }
}
