/*
 * Drives the logged-in main screen's third tab through Robolectric and checks what it shows and
 * opens: the operation record grouped by day, the user's name and picture, personal info, about,
 * password change, logout, unbinding and the photo upload. The helpers mine and personalInfo
 * switch to the tab or follow a click to the started intent and launch it. A launched screen is a
 * separate activity, so each click on the main screen is followed by waitForStart and launch
 * before the new screen can be read.
 */
package com.lanmenix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.lanmenix.account.About;
import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.account.ModifyPwdSelect;
import com.lanmenix.account.OptRecord;
import com.lanmenix.account.PersonalInfo;
import com.lanmenix.test.AppTest;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The third tab (我的) and the screens it opens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest extends AppTest {

    /**
     * Selects tab index 2 of the main screen's TabHost and waits until mine_name can be found,
     * since the tab's views may not exist right after the switch. It returns the same activity so
     * calls chain as mine(login()).
     */
    static AccountMain mine(final AccountMain main) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        waitFor(() -> main.findViewById(R.id.mine_name) != null);
        return main;
    }

    /** The colour of the picture an image view shows, halfway across and a quarter of the way down. */
    static int color(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable makes the cast throw. The
        // native graphics mode set on the class gives the bitmap real pixels to read.
        android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Masks off the alpha byte so the result compares with plain 0xRRGGBB values; for a bitmap
        // 40 wide and 30 high the pixel read is (20, 7).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 4) & 0xFFFFFF;
    }

    /**
     * Reads the title bar text through the window's decor view, so it works for any activity whose
     * layout includes R.id.title_text.
     */
    static String title(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.title_text);
    }

    /**
     * Needs the mine tab already selected, because the personal-info entry is looked up on the
     * main screen before its started intent is launched.
     */
    static PersonalInfo personalInfo(AccountMain main) throws Exception {
        click(main, R.id.mine_per_info);
        return launch(PersonalInfo.class, waitForStart(main));
    }

    @Test
    public void optRecordListsTheOperationsByDay() throws Exception {
        AccountMain main = mine(login());
        click(main, R.id.mine_opt);
        OptRecord record = launch(OptRecord.class, waitForStart(main));
        final ExpandableListView list = (ExpandableListView) record.findViewById(R.id.opt_record_list);
        // The adapter is only set once the record has loaded, so it is waited for before any group
        // is read.
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter days = list.getExpandableListAdapter();
        // Groups are days with operations, newest first: group 0 is today with 登录 as its first
        // child, and group 2 is eight days back with 钱包转账 first.
        assertEquals(4, days.getGroupCount());
        assertEquals(LocalDate.now().toString(), text(days.getGroupView(0, true, null, list), R.id.opt_group_date));
        assertEquals("登录", text(days.getChildView(0, 0, true, null, list), R.id.opt_child_name));
        assertEquals(LocalDate.now().minusDays(8).toString(), text(days.getGroupView(2, true, null, list), R.id.opt_group_date));
        assertEquals("钱包转账", text(days.getChildView(2, 0, true, null, list), R.id.opt_child_name));
    }

    @Test
    public void mineShowsTheUserAndItsActions() throws Exception {
        AccountMain main = mine(login());
        assertEquals("张三", text(main.getWindow().getDecorView(), R.id.mine_name));
        // The header picture's sampled colour must equal a fixed RGB value, so a different default
        // picture or sample point fails here.
        assertEquals(0x8D6E63, color((ImageView) main.findViewById(R.id.mine_pic)));

        PersonalInfo info = personalInfo(main);
        assertEquals("张三", text(info.getWindow().getDecorView(), R.id.personal_info_header_acc_name));
        assertEquals(2, ((ExpandableListView) info.findViewById(R.id.personal_info_list)).getExpandableListAdapter().getGroupCount());

        click(main, R.id.mine_about);
        assertEquals("关于", title(launch(About.class, waitForStart(main))));

        // The password change must come before the logout below, because logging in again with
        // 112233 only works if this change reached the server.
        click(main, R.id.mine_pwd);
        final ModifyPwdSelect pwd = launch(ModifyPwdSelect.class, waitForStart(main));
        type(pwd, R.id.modify_pwd_old, PASSWORD);
        type(pwd, R.id.modify_pwd_new, "112233");
        type(pwd, R.id.modify_pwd_again, "112233");
        click(pwd, R.id.modify_pwd_confirm);
        // The change screen finishing itself is the sign that the change succeeded.
        waitFor(pwd::isFinishing);

        click(main, R.id.mine_quit);
        // Quitting starts the login screen and finishes the main screen; a fresh main screen is
        // reached by launching the login from that intent and signing in.
        Intent quit = waitForStart(main);
        assertTrue(main.isFinishing());
        AccountLogin login = launch(AccountLogin.class, quit);
        enterLogin(login, USER, "112233");
        AccountMain again = mine(launch(AccountMain.class, waitForStart(login)));

        click(again, R.id.mine_un_bind);
        // The unbind button only opens a confirmation dialog; its OK button is what leads back to
        // the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm_ok).performClick();
        assertEquals(AccountLogin.class.getName(), waitForStart(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void photoUploadShowsTheNewPhoto() throws Exception {
        final PersonalInfo info = personalInfo(mine(login()));
        click(info, R.id.personal_info_profile);
        // The profile click starts a picker for result, so the request comes from the for-result
        // queue and its intent is reused when the answer is delivered.
        IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A real 40 by 30 PNG, every pixel pure red, is written to the app's cache directory so
        // the screen can load it from a file Uri.
        File file = new File(app.getCacheDir(), "photo.png");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, 0xFF0000);
            }
        }
        ImageIO.write(image, "png", file);
        // Delivers the file as the picker's RESULT_OK answer to the original request.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final ImageView pic = (ImageView) info.findViewById(R.id.personal_info_header_pic);
        // Accepts near-red instead of exactly 0xFF0000: pure red gives 0xFF for the red byte,
        // above 0xE0, and 0x0000 for green and blue, below 0x2020.
        waitFor(() -> (color(pic) >> 16) > 0xE0 && (color(pic) & 0xFFFF) < 0x2020);
    }
}
