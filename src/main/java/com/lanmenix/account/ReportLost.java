/*
 * Lists the account's cards that can be reported lost or unlocked, and sends the chosen action.
 * Each onResume clears the list and runs task 1, which queries QueryAccInfo, and loadCards then
 * keeps the rows with status "1" or "2" and fills in their display fields. Tapping a card with
 * status "2" first runs task 3 to check unlock permission before asking for the password; any
 * other card goes straight to the password dialog. The password starts task 2, which
 * performRequest's default branch sends with the selected card's number and status.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.lanmenix.callback.InputCallback;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.LoadableListView;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 挂失解挂
 */

public class ReportLost extends Activity implements TaskCallback, InputCallback, AdapterView.OnItemClickListener {
	private ApiService requester;

	/**
	 * The adapter is bound to this list object, so it is cleared and refilled in place and never
	 * replaced.
	 */
	private ArrayList<HashMap<String, String>> cards;
	private LoadableListView listView;
	private SimpleAdapter adapter;

	/**
	 * These selected fields are set in onItemClick and read later, when the task 2 request is
	 * built and its success handled.
	 */
	private String selectedAccNum;
	private String selectedStatus;
	private String selectedOptName;
	private String password;

	private void initList() {
		listView = (LoadableListView) findViewById(R.id.report_lost_list);
		cards = new ArrayList<>();
		adapter = new SimpleAdapter(this, cards, R.layout.report_lost_item, new String[] {
				"AccName", "PerCode", "CardType", "Type", "AccStatusName", "OptName", "Icon" }, new int[] {
				R.id.report_lost_item_name, R.id.report_lost_item_per_code, R.id.report_lost_item_card_type,
				R.id.report_lost_item_type, R.id.report_lost_item_status, R.id.report_lost_item_opt,
				R.id.report_lost_item_icon });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Only maps with AccStatus "1" or "2" are added to target, and they are the same map objects,
	 * not copies. Type is still written on every map, including skipped ones; a row with AccStatus
	 * "3" is left out.
	 */
	private void filterLostCards(ArrayList<HashMap<String, String>> all, ArrayList<HashMap<String, String>> target) {
		for (HashMap<String, String> map : all) {
			String status = map.get("AccStatus");
			if (status.equals("1") || status.equals("2")) {
				map.put("AccStatusName", statusName(status));
				target.add(map);
			}
			String type = map.get("AccType");
			map.put("Type", type.equals("0") ? "主卡" : "副卡");
		}
	}

	/**
	 * Because of the default branch, any code other than "2" gets the valid label.
	 */
	private String statusName(String status) {
		String name = "";
		switch (status) {
		case "1":
			name = "有效";
			break;
		case "2":
			name = "挂失";
			break;
		default:
			name = "有效";
			break;
		}
		return name;
	}

	private void checkUnlockAuth() {
		// Reads the response cached by task 3; only "1" opens the password dialog.
		String unLostState = requester.getField("QueryAccAuth.aspx", "UnLostState");
		if (unLostState.equals("1")) {
			requester.showPasswordDialog(this);
		} else {
			requester.showToast("您没有自助解挂的权限");
		}
	}

	/**
	 * Same mapping as in PersonalInfo except for code "5", whose label differs; unknown codes give
	 * an empty string.
	 */
	private String cardTypeName(String type) {
		String name = "";
		switch (type) {
		case "0":
			name = "虚拟卡";
			break;
		case "1":
			name = "M1卡";
			break;
		case "2":
			name = "CPU卡";
			break;
		case "3":
			name = "M1+CPU卡";
			break;
		case "4":
			name = "RFSIM卡";
			break;
		case "5":
			name = "RFUSIM卡";
			break;
		case "6":
			name = "移动贴片卡";
			break;
		}
		return name;
	}

	private void loadCards() {
		ArrayList<HashMap<String, String>> all = new ArrayList<>();
		// Reads the response cached by task 1, so this must only run after that task succeeds.
		requester.getList("QueryAccInfo.aspx", all);
		filterLostCards(all, cards);
		// On an empty result it returns before notifyDataSetChanged and loadComplete, so only the
		// message is shown.
		if (cards.size() <= 0) {
			listView.showMessage("没有可以挂失或解挂的卡片");
			return;
		}
		for (HashMap<String, String> map : cards) {
			// PerCode is one account-level field from the same response, copied onto every card.
			map.put("PerCode", requester.getField("QueryAccInfo.aspx", "PerCode"));
			String type = map.get("CardType");
			map.put("CardType", cardTypeName(type));
			String status = map.get("AccStatus");
			// OptName is what a tap will do: report a valid card lost, or unlock any other card.
			map.put("OptName", status.equals("1") ? "挂失" : "解挂");
			String accType = map.get("AccType");
			// Stored as a string because SimpleAdapter parses a numeric string bound to an
			// ImageView as an image resource id.
			map.put("Icon", String.valueOf(accType.equals("0") ? R.drawable.card_main : R.drawable.card_second));
		}
		adapter.notifyDataSetChanged();
		listView.loadComplete();
	}

	@Override
	public void onPasswordEntered(String password) {
		this.password = password;
		// Task 2 has no case of its own in performRequest or the callbacks, so it takes their
		// default branches.
		requester.startTask(this, 2);
	}

	@Override
	public boolean performRequest(int requestNum) {
		String request;
		String type;
		switch (requestNum) {
		case 1:
			request = RequestBuilder.queryAccInfo(requester.getAccNum());
			type = "QueryAccInfo.aspx";
			break;
		case 3:
			request = RequestBuilder.queryAccAuth(requester.getAccNum());
			type = "QueryAccAuth.aspx";
			break;
		// Every number other than 1 and 3 sends the report-lost request, built from the selected
		// card and the entered password.
		default:
			request = RequestBuilder.reportLost(selectedAccNum, selectedStatus, password);
			type = "ReportLost.aspx";
			break;
		}
		return requester.request(type, request);
	}

	@Override
	public void onTaskSuccess(int requestNum) {
		switch (requestNum) {
		case 1:
			loadCards();
			break;
		case 3:
			requester.dismissProgress();
			checkUnlockAuth();
			break;
		default:
			requester.showSuccess(selectedOptName);
			requester.dismissPasswordDialog();
			break;
		}
	}

	@Override
	public void onTaskFailure(int requestNum) {
		requester.dismissProgress();
		// Every failure closes both progress and the password dialog. A failed card query shows
		// the empty message; any other failure shows an error.
		requester.dismissPasswordDialog();
		switch (requestNum) {
		case 1:
			listView.showMessage("没有可以挂失或解挂的卡片");
			break;
		default:
			requester.showError();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_lost);

		requester = new ApiService(this);
		requester.setTitleText("挂失解挂");

		initList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first keeps filterLostCards from adding the same cards twice, and the reload on
		// each resume shows statuses changed while the screen was away.
		cards.clear();
		adapter.notifyDataSetChanged();
		requester.startTask(this, 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> map = cards.get(position);
		selectedAccNum = map.get("AccNum");
		selectedStatus = map.get("AccStatus");
		selectedOptName = map.get("OptName");
		// A card with status "2" is being unlocked, so permission is checked first and progress
		// stays up until task 3 answers.
		if (selectedStatus.equals("2")) {
			requester.showProgress();
			requester.startTask(this, 3);
		} else {
			requester.showPasswordDialog(this);
		}
	}

}
