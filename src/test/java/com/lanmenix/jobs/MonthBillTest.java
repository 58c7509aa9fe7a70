/*
 * Opens the month statistics from the bill tab and recomputes, from the bill list's own rows, what
 * the statistics screen should show for a month. The recomputed values are then compared with the
 * screen: year and month, the income and outcome totals, the income pie's visibility and legend,
 * and the outcome per dealer. The test checks the current month, then picks the previous month
 * from the date popup and checks again against the same bill list.
 */
package com.lanmenix.jobs;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.DealStatistics;
import com.lanmenix.test.AppTest;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The month bill sums up the month's deals that the bill tab lists. */
public class MonthBillTest extends AppTest {

    /**
     * Inflates each adapter row with no parent and collects the text of the given view id, in
     * adapter order.
     */
    private static List<String> texts(ListAdapter adapter, int id) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            l.add(text(adapter.getView(i, null, null), id));
        }
        return l;
    }

    /** Compares the screen with the bill tab's deals of the month yyyyMM. */
    private static void check(DealStatistics stat, ListView bill, String month) throws Exception {
        TextView income = (TextView) stat.findViewById(R.id.deal_statistics_income_sum);
        // The income sum is filled when the month's statistics load; the test clears it before
        // switching months, so this wait sees the new load rather than the old text.
        waitFor(() -> income.length() > 0);
        // Both totals start at 0.00 with scale 2, so a month without deals still compares as 0.00
        // and the sums keep two decimals.
        BigDecimal in = BigDecimal.ZERO.setScale(2), out = in;
        Map<String, BigDecimal> dealers = new LinkedHashMap<>();
        List<String> legend = new ArrayList<>();
        for (int i = 0; i < bill.getCount(); i++) {
            Map<String, String> deal = BillTest.row(bill, i);
            // Money is parsed before the month filter, so every row needs a number even when it is
            // skipped. Positive amounts count as income; zero and negative amounts count as
            // outcome.
            BigDecimal money = new BigDecimal(deal.get("MonDeal"));
            if (!deal.get("Month").equals(month)) {
                continue;
            }
            if (money.signum() > 0) {
                in = in.add(money);
                legend.add(deal.get("FeeName"));
            } else {
                // Outcome stays positive by subtracting the negative amounts, and dealers are
                // summed per Source in first-seen order. Example: rows of -20.00 and -5.50 from
                // one Source plus +50.00 give in 50.00, out 25.50 and that Source at 25.50.
                out = out.subtract(money);
                BigDecimal sum = dealers.get(deal.get("Source"));
                dealers.put(deal.get("Source"), sum == null ? money.negate() : sum.subtract(money));
            }
        }
        // The expected legend keeps this fixed order of income kinds and drops those the month
        // lacks, so an income kind outside this list is never expected in the legend.
        List<String> kinds = new ArrayList<>(Arrays.asList("现金充值", "银行转账", "补助", "钱包转入"));
        kinds.retainAll(legend);

        assertEquals(month.substring(0, 4), text(stat, R.id.deal_statistics_year));
        assertEquals(month.substring(4), text(stat, R.id.deal_statistics_month));
        assertEquals(in.toPlainString(), income.getText().toString());
        assertEquals(out.toPlainString(), text(stat, R.id.deal_statistics_outcome_sum));
        View pie = stat.findViewById(R.id.income_sum_pie);
        // The pie's parent is hidden when none of the listed kinds occurs in the month and shown
        // otherwise.
        assertEquals(kinds.isEmpty() ? View.GONE : View.VISIBLE, ((View) pie.getParent()).getVisibility());
        if (!kinds.isEmpty()) {
            assertEquals(kinds, texts(((GridView) stat.findViewById(R.id.income_sum_legend))
                    .getAdapter(), R.id.income_sum_item_name));
        }
        ListAdapter dealerAdapter = ((ListView) stat.findViewById(R.id.deal_statistics_outcome_dealer)).getAdapter();
        // Dealer names and sums must match in first-seen order, as the LinkedHashMap keeps it.
        assertEquals(new ArrayList<>(dealers.keySet()), texts(dealerAdapter, R.id.outcome_sum_dealer_name));
        List<String> sums = new ArrayList<>();
        for (BigDecimal sum : dealers.values()) {
            sums.add(sum.toPlainString());
        }
        assertEquals(sums, texts(dealerAdapter, R.id.outcome_sum_money));
    }

    @Test
    public void monthSumsAndAnotherMonth() throws Exception {
        AccountMain main = login();
        ListView bill = BillTest.openBill(main);
        main.findViewById(R.id.bill_month).performClick();
        DealStatistics stat = launch(DealStatistics.class, waitForStart(main));
        YearMonth now = YearMonth.now();
        // The month is zero-padded to two digits, so substring(4) in check reads it back whole.
        check(stat, bill, String.format("%d%02d", now.getYear(), now.getMonthValue()));

        ((TextView) stat.findViewById(R.id.deal_statistics_income_sum)).setText("");
        click(stat, R.id.deal_statistics_date);
        ListView months = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup lists six months; position 1 is the month before the current one, as the next
        // check expects.
        assertEquals(6, months.getCount());
        months.performItemClick(null, 1, 1);
        YearMonth last = now.minusMonths(1);
        check(stat, bill, String.format("%d%02d", last.getYear(), last.getMonthValue()));
    }
}
