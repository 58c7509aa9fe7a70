/*
 * A single test meant to be run by hand. It reuses AppTest's server setup, shows the login screen
 * and, when start.user is given, logs in and shows the main screen. The show method prints each
 * visible text in a screen (a hint in brackets when the text is empty) and draws the decor view
 * into a PNG. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.lanmenix.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (README): the stand-in server on a free loopback port, the
 * "Flag" setting pointed at it, then the launcher screen; with -Dstart.user and -Dstart.password
 * it logs in and shows the main screen too. Each screen's texts are printed and its picture saved
 * under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.getUrl());
        AccountLogin login = launch(AccountLogin.class);
        show(login);
        String user = System.getProperty("start.user");
        if (user != null) {
            enterLogin(login, user, System.getProperty("start.password", ""));
            // The wait ends on whichever comes first: a started screen means the login went
            // through, a toast is taken as its error message.
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || latestToast() != null);
            if (latestToast() != null) {
                System.out.println("toast: " + latestToast());
                return;
            }
            AccountMain main = launch(AccountMain.class, waitForStart(login));
            // The one-second pause lets background loading finish, and waitFor(() -> true) then
            // runs the looper once so its results are shown before the screen is drawn.
            Thread.sleep(1000);
            waitFor(() -> true);
            show(main);
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap is as large as the laid-out decor view. A width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The target/screens folder is created when needed, and an earlier picture of the same
        // screen is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
