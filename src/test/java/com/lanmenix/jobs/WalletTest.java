/*
 * Drives the wallet balance and wallet transfer screens end to end against the CardServer started
 * by AppTest, then checks the grouping and filtering the wallet lists rely on. The end-to-end
 * tests log in, open a home function by its code and launch the screen that function started. They
 * read an ExpandableListView through listing, or choose a wallet through pick, which passes the
 * picker's result back into the waiting WalletTransfer. The last two tests store an XML answer in
 * SessionPrefs under a page name, and the parsing and list code under test read that stored
 * answer.
 */
package com.lanmenix.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.WalletList;
import com.lanmenix.account.WalletTransfer;
import com.lanmenix.prefs.SessionPrefs;
import com.lanmenix.success.RechargeSuccess;
import com.lanmenix.test.AppTest;
import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet balance and wallet transfer, and the wallet grouping rules they rest on. */
public class WalletTest extends AppTest {

    /** Types the password into the app's password dialog and presses 确定. */
    public static void enterPassword(String password) {
        // The latest dialog is taken, so call this only after the step that opens the password
        // dialog. The cast holds only while that dialog's view is itself an EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The wallets shown: "name wallet money" per child, children joined by ",", groups by ";". */
    static String listing(WalletList list) {
        // Group order and child order come straight from the adapter. A group with no children
        // still adds its ";", so "A1 甲 1;" means a second, empty group.
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.wallet_list_view);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            sb.append(g > 0 ? ";" : "");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A null convertView makes the adapter build a row view for this call, and its
                // three texts are then read.
                android.view.View v = adapter.getChildView(g, c, false, null, view);
                sb.append(c > 0 ? "," : "").append(text(v, R.id.wallet_list_item_name)).append(' ')
                        .append(text(v, R.id.wallet_list_item_wallet)).append(' ')
                        .append(text(v, R.id.wallet_list_item_money));
            }
        }
        return sb.toString();
    }

    /** Picks a wallet in the list and hands its result to the screen that asked for it. */
    static void pick(WalletTransfer transfer, Intent request, int group, int child) {
        WalletList list = launch(WalletList.class, request);
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.wallet_list_view);
        // performItemClick takes a flat position, which counts group rows as well as visible child
        // rows, so the packed (group, child) position is converted first.
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        view.performItemClick(null, flat, 0);
        // Robolectric does not hand a finished activity's result to its caller, so the result code
        // and intent set by the click are passed in by hand, matched to the request that started
        // the picker.
        shadowOf(transfer).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void walletBalanceListsWalletsByAccount() throws Exception {
        AccountMain main = login();
        openFunction(main, "1");
        WalletList list = launch(WalletList.class, waitForStart(main));
        // There is one group per account in order: 张三's three wallets, then 张小明's single wallet.
        assertEquals("张三 补助钱包 50.00,张三 现金钱包 256.80,张三 水电钱包 12.00;张小明 现金钱包 20.00", listing(list));
    }

    @Test
    public void walletTransferMovesMoneyBetweenChosenWallets() throws Exception {
        AccountMain main = login();
        openFunction(main, "2");
        // The first out-wallet (补助钱包) has no target, so the next one is taken.
        final WalletTransfer transfer = launch(WalletTransfer.class, waitForStart(main));
        assertEquals("256.80", text(transfer, R.id.wallet_opt_balance));
        assertEquals("张小明", text(transfer, R.id.wallet_transfer_acc));

        // Picking group 1, child 0 makes 张小明's 现金钱包 (20.00) the out-wallet, and the transfer
        // account then switches to 张三. waitFor runs the looper until that text changes, so the
        // balance check sees the new wallet.
        click(transfer, R.id.wallet_opt_change);
        pick(transfer, waitForStart(transfer), 1, 0);
        waitFor(() -> text(transfer, R.id.wallet_transfer_acc).equals("张三"));
        assertEquals("20.00", text(transfer, R.id.wallet_opt_balance));
        click(transfer, R.id.wallet_transfer_in);
        // Group 0, child 0 of the in-wallet picker becomes the target. The balances below show it
        // is 张三's wallet 1.
        pick(transfer, waitForStart(transfer), 0, 0);

        type(transfer, R.id.wallet_opt_money, "5.50");
        click(transfer, R.id.wallet_transfer_next);
        enterPassword(PAY_PASSWORD);
        // Waiting for the next screen to start means the transfer call has already been answered,
        // so the server balances below are final.
        Intent next = waitForStart(transfer);
        // 20.00 − 5.50 = 14.50 is left in the out-wallet, and 256.80 + 5.50 = 262.30 is in the
        // in-wallet. Both are read from the server by account and wallet number.
        assertEquals("14.50", server.balance("10002", "1"));
        assertEquals("262.30", server.balance("10001", "1"));
        RechargeSuccess success = launch(RechargeSuccess.class, next);
        assertEquals("转账成功", text(success, R.id.success_recharge_msg));
        click(success, R.id.success_recharge_done);
        // Pressing done on the success screen also finishes the transfer screen that started it.
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void rowsAreGroupedByAccountInOrder() {
        // The rows carry account numbers 2, 1, 2, 3, 1. They form groups in first-seen order (2,
        // 1, 3), and each parent is named by the first row of its group.
        new SessionPrefs(app, "Rows.aspx").setStoredValue("<Response><ResultCode>1</ResultCode>"
                + row("2", "a", "0") + row("1", "b", "0") + row("2", "c", "0") + row("3", "d", "0") + row("1", "e", "0")
                + "</Response>");
        ApiService api = new ApiService(app);
        ArrayList<HashMap<String, String>> parents = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<>();
        api.getParentList("Rows.aspx", parents);
        api.getChildList("Rows.aspx", children);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parents.size(); i++) {
            sb.append(parents.get(i).get("WalletName")).append(':');
            for (HashMap<String, String> child : children.get(i)) {
                sb.append(child.get("WalletName"));
            }
            sb.append(' ');
        }
        // That gives parents a, b and d, with children "ac", "be" and "d". Rows of one account
        // stay together even when other accounts come between them.
        assertEquals("a:ac b:be d:d ", sb.toString());
        assertEquals(3, children.size());
    }

    @Test
    public void transferPickersLeaveOutOpenWallets() {
        // 乙 and 丙 have IsOpen 1. The balance list shows all three rows, while both transfer
        // pickers drop them, which leaves account 2's group empty.
        String answer = "<Response><ResultCode>1</ResultCode>" + row("1", "甲", "0") + row("1", "乙", "1")
                + row("2", "丙", "1") + "</Response>";
        int[] flags = {R.integer.wallet_balance, R.integer.wallet_transfer_out, R.integer.wallet_transfer_in};
        String[] pages = {"QueryAccWallet.aspx", "QueryOutWallet.aspx", "QueryInWallet.aspx"};
        String[] shown = {"A1 甲 1,A1 乙 1;A2 丙 1", "A1 甲 1;", "A1 甲 1;"};
        for (int i = 0; i < flags.length; i++) {
            // Each flag reads the stored answer of its own page, so the same answer is stored
            // under all three page names.
            new SessionPrefs(app, pages[i]).setStoredValue(answer);
            Intent intent = new Intent(app, WalletList.class).putExtra("Flag", flags[i]);
            assertEquals(shown[i], listing(launch(WalletList.class, intent)));
        }
    }

    /**
     * Every row has AccName "A" + acc, WalletNum 1 and MonDBCurr 1, which is why the listings read
     * "A1 甲 1".
     */
    private static String row(String acc, String wallet, String isOpen) {
        return "<Row><AccNum>" + acc + "</AccNum><AccName>A" + acc + "</AccName><WalletNum>1</WalletNum><WalletName>"
                + wallet + "</WalletName><MonDBCurr>1</MonDBCurr><IsOpen>" + isOpen + "</IsOpen></Row>";
    }
}
