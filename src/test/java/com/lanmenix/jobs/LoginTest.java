/*
 * Robolectric tests of the login form. Valid credentials open AccountMain. An empty user name or
 * password is refused at once with a toast. A wrong password is refused by the server, and no
 * screen is started.
 */
package com.lanmenix.jobs;

import android.content.Intent;

import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.test.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in. */
public class LoginTest extends AppTest {

    @Test
    public void loginOpensTheMainScreen() throws Exception {
        AccountLogin login = launch(AccountLogin.class);
        enterLogin(login, USER, PASSWORD);
        Intent next = waitForStart(login);
        assertEquals(AccountMain.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        AccountLogin login = launch(AccountLogin.class);
        enterLogin(login, "", PASSWORD);
        assertEquals("请输入用户名", latestToast());
        enterLogin(login, USER, "");
        assertEquals("请输入密码", latestToast());
        // Only this case waits, because the refusal comes back from the server, while the
        // empty-field checks toast at once.
        enterLogin(login, USER, "000000");
        waitFor(() -> "密码错误".equals(latestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
