/*
 * Robolectric test of the bill tab. It logs in, reads the deal list, opens one deal's detail
 * screen, then goes through the filter screen and its wallet picker and checks the shorter list.
 * Each screen the app starts is caught with waitForStart and launched by hand, and activity
 * results are passed back with receiveResult. The steps must therefore run in this order.
 */
package com.lanmenix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.DealDetail;
import com.lanmenix.account.DealFilter;
import com.lanmenix.account.WalletList;
import com.lanmenix.test.AppTest;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bill tab lists the deals, opens one, and filters them. */
public class BillTest extends AppTest {

    /** Opens the bill tab and waits for its deals. */
    static ListView openBill(AccountMain main) throws Exception {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The bill fragment is created by the tab switch, so the list may not exist yet; the
        // second wait covers the deals arriving.
        waitFor(() -> main.findViewById(R.id.bill_list) != null);
        ListView list = (ListView) main.findViewById(R.id.bill_list);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    static Map<String, String> row(ListView list, int i) {
        // Each row is the adapter's map of field name to string, such as DealTime and MonDeal. The
        // cast is unchecked.
        return (Map<String, String>) list.getItemAtPosition(i);
    }

    static String day(int offset) {
        // Gives an ISO yyyy-MM-dd date, offset days from today, in the same form the deal times
        // start with.
        return LocalDate.now().plusDays(offset).toString();
    }

    private static void pickDate(DealFilter filter, int id, int offset) {
        click(filter, id);
        // Clicking the date field must open a popup window with a DatePicker and an OK button; the
        // latest popup is taken to be that one.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // DatePicker counts months from zero, hence the minus one.
        LocalDate date = LocalDate.now().plusDays(offset);
        ((DatePicker) popup.findViewById(R.id.popup_date_picker))
                .updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        popup.findViewById(R.id.popup_date_ok).performClick();
    }

    @Test
    public void dealsOpenAndFilter() throws Exception {
        AccountMain main = login();
        ListView list = openBill(main);
        // all 18 deals of the user's two accounts, newest first
        assertEquals(18, list.getCount());
        assertEquals(day(0) + " 11:32:05", row(list, 0).get("DealTime"));
        // Times are compared as text, which orders them correctly because they share one fixed
        // date-and-time format.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(row(list, i - 1).get("DealTime").compareTo(row(list, i).get("DealTime")) >= 0);
        }

        // Row 2 is yesterday's 15.80 purchase, as the asserts below check.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        DealDetail detail = launch(DealDetail.class, waitForStart(main));
        assertEquals("消费", text(detail, R.id.deal_detail_fee_name));
        assertEquals("-15.80", text(detail, R.id.deal_detail_money));
        assertEquals(day(-1) + " 18:05:44", text(detail, R.id.deal_detail_date_time));
        assertEquals("现金钱包", text(detail, R.id.deal_detail_wallet_name));
        assertEquals("275.30", text(detail, R.id.deal_detail_mon_card));
        assertEquals("第一食堂", text(detail, R.id.deal_detail_source));
        LinearLayout rows = (LinearLayout) detail.findViewById(R.id.llParent);
        // Extra charges are added as rows at the end of llParent, so the last child is the one
        // extra charge checked here.
        View extra = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("管理费", text(extra, R.id.deal_detail_other_name));
        assertEquals("0.50", text(extra, R.id.deal_detail_other_money));

        main.findViewById(R.id.bill_filter).performClick();
        Intent filterIntent = waitForStart(main);
        DealFilter filter = launch(DealFilter.class, filterIntent);
        click(filter, R.id.deal_filter_rb_consume);
        click(filter, R.id.deal_filter_wallet_name);
        Intent walletIntent = waitForStart(filter);
        WalletList wallets = launch(WalletList.class, walletIntent);
        ExpandableListView tree = (ExpandableListView) wallets.findViewById(R.id.wallet_list_view);
        // Picks child 1 of group 0 in the wallet tree. The flat position is needed because
        // performItemClick works on flat list positions.
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        ShadowActivity walletShadow = shadowOf(wallets);
        // The wallet picker's result is handed to the filter by hand, because Robolectric does not
        // deliver it.
        shadowOf(filter).receiveResult(walletIntent, walletShadow.getResultCode(), walletShadow.getResultIntent());
        assertEquals("张三 - 现金钱包", text(filter, R.id.deal_filter_wallet_name));

        // A begin date after the end date must be refused with a toast, and the filter must stay
        // open.
        pickDate(filter, R.id.deal_filter_begin_date, -1);
        pickDate(filter, R.id.deal_filter_end_date, -5);
        click(filter, R.id.my_deal_filter_confirm);
        assertEquals("开始日期不能大于结束日期", latestToast());
        assertFalse(filter.isFinishing());

        // A valid range, from five days ago to yesterday.
        pickDate(filter, R.id.deal_filter_begin_date, -5);
        pickDate(filter, R.id.deal_filter_end_date, -1);
        click(filter, R.id.my_deal_filter_confirm);
        assertTrue(filter.isFinishing());
        // The filter's result is fed back to the main screen, which reloads the bill list with it.
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        ListView filtered = (ListView) main.findViewById(R.id.bill_list);
        // The reload shows up as the count dropping below the full 18.
        waitFor(() -> filtered.getCount() < 18);
        // consumption of 张三's cash wallet between five days and one day ago
        assertEquals(2, filtered.getCount());
        assertEquals("-15.80", row(filtered, 0).get("MonDeal"));
        assertEquals("-35.00", row(filtered, 1).get("MonDeal"));
        assertEquals(day(-5) + " 09:20:31", row(filtered, 1).get("DealTime"));
    }
}
