/*
 * Robolectric tests of the home tab: the card holder and the notice list, notice paging and
 * detail, the mapping from service-grid cells to screens, and editing the function list in
 * FunctionManage. The last result is checked both on the home grid and on the test server. Helpers
 * join menu names with commas for one-line comparison, wait for the grid and its server sync, and
 * send touches at a child's centre.
 */
package com.lanmenix.jobs;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.account.DoorAuthority;
import com.lanmenix.account.DoorPassword;
import com.lanmenix.account.Event;
import com.lanmenix.account.FunctionManage;
import com.lanmenix.account.Notice;
import com.lanmenix.account.NoticeDetail;
import com.lanmenix.account.Recharge;
import com.lanmenix.account.RechargeRoad;
import com.lanmenix.account.ReportLost;
import com.lanmenix.account.WalletList;
import com.lanmenix.account.WalletTransfer;
import com.lanmenix.test.AppTest;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.MenuEntity;
import com.lanmenix.zytk40.jiugang.R;
import com.sollator.zqxy.ui.MainUserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page and its notices, the service grid, and managing the functions. */
public class HomeTest extends AppTest {

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static String names(List<?> menus) {
        StringBuilder b = new StringBuilder();
        for (Object m : menus) {
            // Every name is followed by a comma, so the expected strings end with one too.
            b.append(((MenuEntity) m).getName()).append(',');
        }
        return b.toString();
    }

    static String gridNames(GridView grid) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            items.add(grid.getItemAtPosition(i));
        }
        return names(items);
    }

    static GridView homeGrid(AccountMain main) throws Exception {
        // The grid is read only once ApiService reports the common-function list as synced, so it
        // shows the synced list.
        waitFor(() -> main.findViewById(R.id.main_fragment_grid) != null
                && new ApiService(main).isCommonFunctionSynced());
        return (GridView) main.findViewById(R.id.main_fragment_grid);
    }

    static void touch(View parent, int action, View at) {
        // The touch lands at the child's centre in the parent's coordinates; for a child at left 0
        // and width 100, x is 50.
        float x = at.getLeft() + at.getWidth() / 2f, y = at.getTop() + at.getHeight() / 2f;
        // The event has down time 0 and meta state 0, and it is dispatched straight to the parent,
        // as a real touch would be.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void homePageShowsTheCardAndNotices() throws Exception {
        AccountMain main = login();
        ListView notices = (ListView) main.findViewById(R.id.main_list_notice);
        waitFor(() -> notices.getCount() == 5);
        assertEquals("张三", text(root(main), R.id.main_tv_name));
        assertEquals("0102301", text(root(main), R.id.main_tv_per_code));
        ImageView card = (ImageView) main.findViewById(R.id.iv_card);
        assertEquals(96, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
        waitFor(() -> notices.getChildCount() == 5); // all five rows laid out, none of them empty
        for (int i = 0; i < 5; i++) {
            assertTrue(notices.getChildAt(i).getHeight() > 0);
        }
        // A down and an up on row 1, with the looper idled for a second, act as a tap, so the
        // list's own click handling opens the detail.
        touch(notices, MotionEvent.ACTION_DOWN, notices.getChildAt(1));
        touch(notices, MotionEvent.ACTION_UP, notices.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NoticeDetail detail = launch(NoticeDetail.class, waitForStart(main));
        assertEquals("第一食堂新增窗口", text(root(detail), R.id.notice_detail_title));
        assertTrue(text(root(detail), R.id.notice_detail_content).startsWith("第一食堂二楼"));

        click(main, R.id.main_fragment_more);
        Notice all = launch(Notice.class, waitForStart(main));
        ListView list = (ListView) all.findViewById(R.id.notice_list);
        // Counts exclude the footer; the first page holds ten notices.
        waitFor(() -> list.getCount() - list.getFooterViewsCount() == 10);
        ((AbsListView.OnScrollListener) list).onScroll(list, 5, 5, list.getCount()); // scrolled to the end
        // After the onScroll call above reports rows 5 to 9 as visible, the second page adds two
        // notices, making twelve. The cast needs the list to be its own scroll listener.
        waitFor(() -> list.getCount() - list.getFooterViewsCount() == 12);
        // Position 11 is the last notice of the second page.
        list.performItemClick(null, 11, 11);
        detail = launch(NoticeDetail.class, waitForStart(all));
        assertEquals("新学期一卡通办理", text(root(detail), R.id.notice_detail_title));
    }

    @Test
    public void serviceGridOpensEachFunction() throws Exception {
        AccountMain main = login();
        GridView grid = homeGrid(main); // the saved list was uploaded (SetCommonFunction) once
        // Screens are listed in grid order; the last cell leads to FunctionManage.
        Class<?>[] screens = {Recharge.class, WalletList.class, WalletTransfer.class, DoorAuthority.class,
                ReportLost.class, Event.class, DoorPassword.class, MainUserActivity.class, RechargeRoad.class,
                FunctionManage.class};
        assertEquals("充值,钱包余额,钱包转账,门禁权限,挂失解挂,活动,门禁密码,我的宿舍,后勤生活充值,更多,", gridNames(grid));
        for (int i = 0; i < screens.length; i++) {
            // Each click must start exactly the screen at the same index.
            grid.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), waitForStart(main).getComponent().getClassName());
        }
    }

    @Test
    public void managedFunctionsReachTheHomeGridAndTheServer() throws Exception {
        AccountLogin login = launch(AccountLogin.class);
        enterLogin(login, USER, PASSWORD);
        // A controller is used instead of launch so the main screen can be paused and resumed
        // around the edit, while FunctionManage is in front.
        ActivityController<AccountMain> c = Robolectric.buildActivity(AccountMain.class, waitForStart(login)).setup();
        GridView grid = homeGrid(c.get());
        // Cell 9 is the last one, which opens FunctionManage.
        grid.performItemClick(null, 9, 9);
        FunctionManage manage = launch(FunctionManage.class, waitForStart(c.get()));
        c.pause();
        // Edit mode shows the delete_img controls used next. On the all grid the same control adds
        // a function, as the final list shows.
        click(manage, R.id.function_manage_edit);
        GridView mine = (GridView) manage.findViewById(R.id.function_manage_my_grid);
        GridView all = (GridView) manage.findViewById(R.id.function_manage_all_grid);
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.delete_img).performClick(); // 充值
        all.getAdapter().getView(9, null, all).findViewById(R.id.delete_img).performClick(); // 操作记录
        // Waits for the grid to lay out its cells, so their positions exist for the touches.
        waitFor(() -> mine.getChildCount() > 2);
        View from = mine.getChildAt(0), to = mine.getChildAt(2);
        touch(mine, MotionEvent.ACTION_DOWN, from); // long press 钱包余额, drop it on 门禁权限
        // Idling for a second lets the long press fire, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(mine, MotionEvent.ACTION_MOVE, to);
        // Dropping the cell on the third one moves it there, giving the order 钱包转账, 门禁权限, 钱包余额.
        touch(mine, MotionEvent.ACTION_UP, to);
        // Clicking again leaves edit mode, which the button's text shows.
        click(manage, R.id.function_manage_edit);
        assertEquals("编辑", text(root(manage), R.id.function_manage_edit));
        // Resuming must reload the home grid from the edited list.
        c.resume();
        grid = homeGrid(c.get());
        assertEquals("钱包转账,门禁权限,钱包余额,挂失解挂,活动,门禁密码,我的宿舍,后勤生活充值,操作记录,更多,", gridNames(grid));
        String got = PayTest.post(server.getUrl() + "/GetCommonFunction.aspx", "AccNum", "10001");
        // The server must hold the same edited list, returned as comma-separated ids.
        assertEquals("2,3,1,4,5,6,7,8,9", PayTest.field(got, "CommonFunction"));
    }
}
