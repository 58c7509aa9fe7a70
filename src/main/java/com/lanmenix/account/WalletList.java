/*
 * Lists the user's wallets grouped by account in a list whose groups stay expanded. Unless the
 * screen is opened for balance viewing, it returns the tapped wallet's fields to the caller. The
 * Flag extra selects the title, the query page and whether open wallets are filtered out. Account
 * and wallet lists come from ApiService.getParentList and getChildList for that page. Child lists
 * are matched to accounts by index, so both must keep the same order and length.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.lanmenix.adapter.ChildBindingExpandableAdapter;
import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletList extends Activity
        implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    
    private ArrayList<HashMap<String, String>> accountList;
    private ArrayList<ArrayList<HashMap<String, String>>> walletChildren;
    private ApiService netHelper;
    private int walletType;
    private String queryPage;
    
    /**
     * Transfer-in and pay share one page, transfer-out has its own, and any other type uses the
     * general wallet page. Switching on R.integer fields works because they are compile-time
     * constants; they are resource IDs, not the resources' values.
     */
    private void resolveQueryPage() {
        switch (walletType) {
            case R.integer.wallet_transfer_in:
            case R.integer.wallet_pay:
                queryPage = "QueryInWallet.aspx";
                break;
            case R.integer.wallet_transfer_out:
                queryPage = "QueryOutWallet.aspx";
                break;
            default:
                queryPage = "QueryAccWallet.aspx";
                break;
        }
    }
    
    /**
     * Expands every group once at setup; because onGroupClick consumes clicks, the groups cannot
     * be collapsed.
     */
    private void expandAllGroups(ExpandableListView listView) {
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }
    
    /**
     * Only the number of parent entries matters: one empty map is made per account, since the
     * group layout binds no fields.
     */
    private ArrayList<HashMap<String, String>> buildGroupPlaceholders() {
        ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
        netHelper.getParentList(queryPage, dataList);
        ArrayList<HashMap<String, String>> parentList = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            parentList.add(map);
        }
        return parentList;
    }
    
    /**
     * Requires getChildList to give one child list per parent, in the same order. Each child map
     * gets its account's AccNum and AccName so a click result carries them.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> loadChildData() {
        ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> childrenList =
                new ArrayList<>();
        netHelper.getParentList(queryPage, dataList);
        netHelper.getChildList(queryPage, childrenList);
        // The loaded lists are appended to the field, and that same list is returned. This keeps
        // the single instance that the adapter and the click handler share.
        walletChildren.addAll(childrenList);
        for (int i = 0; i < dataList.size(); i++) {
            String accName = dataList.get(i).get("AccName");
            String accNum = dataList.get(i).get("AccNum");
            ArrayList<HashMap<String, String>> dstMap = walletChildren.get(i);
            ArrayList<HashMap<String, String>> removeList = new ArrayList<>();
            for (int j = 0; j < dstMap.size(); j++) {
                HashMap<String, String> map = dstMap.get(j);
                map.put("AccNum", accNum);
                map.put("AccName", accName);
                String flag = map.get("IsOpen");
                if (flag != null && flag.equals("1")) {
                    removeList.add(map);
                }
            }
            // Children with IsOpen "1" are removed after the loop over dstMap, because removing
            // while indexing would skip elements. Only transfer-in and transfer-out filter them;
            // pay keeps them.
            if (walletType == R.integer.wallet_transfer_in || walletType == R.integer.wallet_transfer_out) {
                dstMap.removeAll(removeList);
            }
        }
        return walletChildren;
    }
    
    /**
     * Stores the drawable resource IDs as strings in every child so the adapter can bind the icon
     * views. It needs walletChildren to have at least as many lists as accountList has entries.
     */
    private void applyWalletIcons() {
        for (int i = 0; i < accountList.size(); i++) {
            ArrayList<HashMap<String, String>> dstMap = walletChildren.get(i);
            for (int j = 0; j < dstMap.size(); j++) {
                HashMap<String, String> map = dstMap.get(j);
                map.put("Icon", String.valueOf(R.drawable.wallet_icon));
                map.put("CornerIcon", String.valueOf(R.drawable.wallet_corner));
            }
        }
    }
    
    /**
     * In balance mode taps do nothing. Otherwise every field of the tapped child, including the
     * added AccNum and AccName, is copied into the result intent, with walletType as the result
     * code. Returning true marks the click as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (walletType != R.integer.wallet_balance) {
            ArrayList<HashMap<String, String>> dstMap = walletChildren.get(groupPosition);
            HashMap<String, String> map = dstMap.get(childPosition);
            Intent data = new Intent();
            for (String key : map.keySet()) {
                data.putExtra(key, map.get(key));
            }
            setResult(walletType, data);
            finish();
        }
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_list);
        netHelper = new ApiService(this);
        // Without a Flag extra the screen defaults to balance mode, where child clicks return
        // nothing.
        walletType = getIntent().getIntExtra("Flag", R.integer.wallet_balance);
        if (walletType == R.integer.wallet_transfer_in) {
            netHelper.setTitleText("转入钱包");
        } else if (walletType == R.integer.wallet_transfer_out) {
            netHelper.setTitleText("转出钱包");
        } else {
            netHelper.setTitleText("钱包余额");
        }
        accountList = new ArrayList<>();
        walletChildren = new ArrayList<>();
        resolveQueryPage();
        walletChildren = loadChildData();
        // accountList is filled by its own parent query, separate from the one inside
        // loadChildData, before applyWalletIcons iterates it.
        netHelper.getParentList(queryPage, accountList);
        applyWalletIcons();
        String[] from = {"AccName", "WalletName", "MonDBCurr", "Icon", "CornerIcon"};
        int[] to = {R.id.wallet_list_item_name, R.id.wallet_list_item_wallet, R.id.wallet_list_item_money,
                R.id.wallet_list_item_icon, R.id.wallet_list_item_corner};
        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.wallet_list_view);
        ChildBindingExpandableAdapter expandableAdapter = new ChildBindingExpandableAdapter(
                this, buildGroupPlaceholders(), R.layout.empty, new String[0],
                new int[0], walletChildren, R.layout.wallet_list_item, from, to);
        expandableListView.setAdapter(expandableAdapter);
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnChildClickListener(this);
        expandAllGroups(expandableListView);
    }
    
    /**
     * Consumes group clicks so the expanded groups cannot be collapsed.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }
}
