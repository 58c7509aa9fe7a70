/*
 * Shows the signed-in account from the cached QueryAccInfo response and lets the user replace the
 * account photo. The header holds the photo and account fields. Below it is an expandable list
 * with one group per row from getList, each opened to five label and value rows. Tapping the
 * profile area opens an image picker, and the picked image is Base64-encoded into photoBase64 and
 * uploaded as task 1. When task 1 succeeds it starts task 2 to query the photo, and only then is
 * progress dismissed and the header image redrawn. performRequest turns a task number into a
 * request, and the two callbacks route the outcome.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.ImageUtils;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalInfo extends Activity implements View.OnClickListener, ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener, TaskCallback {
	/**
	 * Created in onCreate before anything else uses it; supplies cached response fields, network
	 * requests, dialogs and progress display.
	 */
	private ApiService requester;
	private Uri photoUri;
	/**
	 * Filled in onActivityResult just before task 1 starts, and read by performRequest when it
	 * builds the upload request.
	 */
	private String photoBase64;

	/**
	 * One map per account row from QueryAccInfo, filled in onCreate; the group count and the child
	 * data both come from its size, so it must be filled before the adapter is built.
	 */
	private ArrayList<HashMap<String, String>> rows;

	/**
	 * Inflated with attachToRoot false because the list adds it through addHeaderView. The text
	 * fields come from the QueryAccInfo response, and the photo comes from whatever showPhoto
	 * holds at the time.
	 */
	private View createHeader(ApiService service, ViewGroup view) {
		View header = LayoutInflater.from(this).inflate(R.layout.personal_info_header, view, false);
		ImageView pic = (ImageView) header.findViewById(R.id.personal_info_header_pic);
		service.showPhoto(pic);
		RelativeLayout profile = (RelativeLayout) header.findViewById(R.id.personal_info_profile);
		profile.setOnClickListener(this);

		TextView accName = (TextView) header.findViewById(R.id.personal_info_header_acc_name);
		TextView accNum = (TextView) header.findViewById(R.id.personal_info_header_acc_num);
		TextView clsName = (TextView) header.findViewById(R.id.personal_info_header_cls_name);
		TextView depName = (TextView) header.findViewById(R.id.personal_info_header_dep_name);
		TextView perCode = (TextView) header.findViewById(R.id.personal_info_header_per_code);
		accName.setText(service.getField("QueryAccInfo.aspx", "AccName"));
		accNum.setText(service.getAccNum());
		clsName.setText(service.getField("QueryAccInfo.aspx", "ClsName"));
		depName.setText(service.getField("QueryAccInfo.aspx", "FullPath"));
		perCode.setText(service.getField("QueryAccInfo.aspx", "PerCode"));

		return header;
	}

	/**
	 * Maps card-type codes "0" to "6" to display names, and any other code gives an empty string;
	 * a null code throws NullPointerException, since switch on a String dereferences it.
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
			name = "RFUIM卡";
			break;
		case "6":
			name = "移动贴片卡";
			break;
		}
		return name;
	}

	/**
	 * Gives one empty map per row, so the adapter sees rows.size() groups. With the empty group
	 * layout and no from or to keys, the group rows show no text and only the children carry data.
	 */
	private ArrayList<HashMap<String, String>> createEmptyRows() {
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			list.add(new HashMap<String, String>());
		}
		return list;
	}

	/**
	 * Needs the adapter already set, since it asks the adapter for the group count; every group is
	 * opened so all children show without a tap.
	 */
	private void expandAllGroups(ExpandableListView list) {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.expandGroup(i);
		}
	}

	/**
	 * Builds five children per row, always in the same order: name, account type, status, card
	 * type and LostDate. Their keys Type and Result match the from array in onCreate. AccType "0"
	 * reads as main card and any other value as secondary; AccStatus "1" is valid, "2" is reported
	 * lost, and any other value is frozen, so "3" shows frozen.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> buildChildData() {
		ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			ArrayList<HashMap<String, String>> list = new ArrayList<>();
			HashMap<String, String> map = rows.get(i);

			HashMap<String, String> child1 = new HashMap<>();
			child1.put("Type", "卡片名称");
			child1.put("Result", map.get("AccName"));
			list.add(child1);

			HashMap<String, String> child2 = new HashMap<>();
			child2.put("Type", "账户类型");
			child2.put("Result", map.get("AccType").equals("0") ? "主卡" : "副卡");
			list.add(child2);

			HashMap<String, String> child3 = new HashMap<>();
			child3.put("Type", "卡片状态");
			String status = map.get("AccStatus");
			child3.put("Result", status.equals("1") ? "有效" : status.equals("2") ? "挂失" : "冻结");
			list.add(child3);

			HashMap<String, String> child4 = new HashMap<>();
			child4.put("Type", "卡片类型");
			child4.put("Result", cardTypeName(map.get("CardType")));
			list.add(child4);

			HashMap<String, String> child5 = new HashMap<>();
			child5.put("Type", "失效日期");
			child5.put("Result", map.get("LostDate"));
			list.add(child5);

			children.add(list);
		}
		return children;
	}

	/**
	 * Task 1 uploads photoBase64 and task 2 queries the photo; any other number sends nothing and
	 * returns false.
	 */
	@Override
	public boolean performRequest(int requestNum) {
		String request;
		String type;
		switch (requestNum) {
		case 1:
			request = RequestBuilder.addAccPhoto(requester.getAccNum(), photoBase64);
			type = "AddAccPhoto.aspx";
			break;
		case 2:
			request = RequestBuilder.queryAccPhoto(requester.getAccNum());
			type = "QueryAccPhoto.aspx";
			break;
		default:
			return false;
		}
		return requester.request(type, request);
	}

	/**
	 * The two tasks are chained, so the progress shown in onActivityResult stays up until the
	 * photo query has also succeeded.
	 */
	@Override
	public void onTaskSuccess(int requestNum) {
		switch (requestNum) {
		case 1:
			requester.startTask(this, 2);
			break;
		case 2:
			requester.dismissProgress();
			ImageView pic = (ImageView) findViewById(R.id.personal_info_header_pic);
			requester.showPhoto(pic);
			break;
		}
	}

	/**
	 * Progress is dismissed for any failed task, but only a failed upload shows a message, taken
	 * from the Msg field of the upload response.
	 */
	@Override
	public void onTaskFailure(int requestNum) {
		requester.dismissProgress();
		switch (requestNum) {
		case 1:
			String failMsg = requester.getField("AddAccPhoto.aspx", "Msg");
			requester.showToast(failMsg);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);

		// The requester has to exist before getList, createHeader and the adapter, since all of
		// them read from it.
		requester = new ApiService(this);
		requester.setTitleText("账户信息");
		rows = new ArrayList<HashMap<String, String>>();
		String type = "QueryAccInfo.aspx";
		requester.getList(type, rows);
		ExpandableListView list = (ExpandableListView) findViewById(R.id.personal_info_list);
		View header = createHeader(requester, list);
		// The header is added before setAdapter, which older platform versions require for list
		// header views.
		list.addHeaderView(header);
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this, createEmptyRows(), R.layout.empty,
				new String[] {}, new int[] {}, buildChildData(), R.layout.personal_info_item, new String[] { "Type",
						"Result" }, new int[] { R.id.personal_info_item_name, R.id.personal_info_item_value });
		list.setAdapter(adapter);
		list.setOnGroupClickListener(this);
		list.setOnChildClickListener(this);

		expandAllGroups(list);
	}

	/**
	 * A result other than RESULT_OK does nothing. Request code 2 is the picker started in onClick,
	 * and its image URI comes from the returned Intent.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (result == RESULT_OK) {
			Uri uri = null;
			switch (request) {
			case 1:
				uri = photoUri;
				break;
			case 2:
				uri = data.getData();
				break;
			}
			Bitmap pic = ImageUtils.decodeBitmap(this, uri);
			// If the image cannot be decoded, the method returns without an upload and without
			// showing progress.
			if (pic == null) {
				return;
			}
			byte[] picBinary = ImageUtils.toByteArray(pic);
			photoBase64 = Base64.encodeToString(picBinary, Base64.DEFAULT);
			requester.showProgress();
			requester.startTask(this, 1);
			// The bitmap is recycled only after its bytes have been encoded and stored, because
			// the upload reads only photoBase64.
			pic.recycle();
		}
	}

	@Override
	public void onClick(View v) {
		// The profile area in the header is the only view that registers this listener.
		switch (v.getId()) {
		case R.id.personal_info_profile:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Request code 2 is how onActivityResult recognises the picker result.
			startActivityForResult(intent, 2);
			break;
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView list, View view, int groupPosition, long id) {
		// Returning false lets the list handle group taps itself, with its default expand and
		// collapse.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id) {
		return false;
	}
}
