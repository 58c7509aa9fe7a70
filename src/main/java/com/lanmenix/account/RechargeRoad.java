/*
 * Recharges a wallet from the account and needs no status polling. The balance, wallet name,
 * wallet balance, LoginCode and AccID come from the Intent that started the screen, and the
 * account name comes from the cached QueryAccInfo response. After the amount is checked and a
 * password entered, task 1 sends the RechargeKailu request. On success the screen registers with
 * EventBroadcaster and shows the success screen, and the next broadcast finishes it through
 * update.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmenix.callback.InputCallback;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.EventBroadcaster;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.util.Observable;
import java.util.Observer;

public class RechargeRoad extends Activity implements View.OnClickListener, TaskCallback, InputCallback, Observer {
	private ApiService requester;
	private EditText amountInput;
	private String amount;
	private String password;
	/**
	 * Read from the AccID extra in onCreate and passed unchanged into the recharge request.
	 */
	private String accId;
	/**
	 * Read from the LoginCode extra in onCreate and passed unchanged into the recharge request.
	 */
	private String loginCode;

	@Override
	public void onPasswordEntered(String password) {
		// Stored first because performRequest reads it when it builds task 1.
		this.password = password;
		requester.startTask(this, 1);
	}

	@Override
	public boolean performRequest(int requestNum) {
		String request;
		String type;
		switch (requestNum) {
		case 1:
			request = RequestBuilder.rechargeKailu(requester.getAccNum(), amount, password, accId, loginCode);
			type = "RechargeKailu.aspx";
			break;
		default:
			return false;
		}
		return requester.request(type, request);
	}

	@Override
	public void onTaskSuccess(int requestNum) {
		switch (requestNum) {
		case 1:
			requester.dismissPasswordDialog();
			// Registers before showing success, so a broadcast sent from the success flow can
			// finish this screen.
			EventBroadcaster.getInstance().addObserver(this);
			requester.showSuccess("充值");
			break;
		}
	}

	@Override
	public void onTaskFailure(int requestNum) {
		// On failure the password dialog closes and an error shows, but the screen stays open for
		// a retry.
		switch (requestNum) {
		case 1:
			requester.dismissPasswordDialog();
			requester.showError();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		amount = amountInput.getText().toString();
		// Only an empty amount is rejected; any other text goes into the request as typed.
		if (amount.equals("")) {
			requester.showToast("请输入充值金额");
			return;
		}
		requester.hideKeyboard();
		requester.showPasswordDialog(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_road);

		requester = new ApiService(this);
		requester.setTitleText("后勤生活充值");

		TextView balance = (TextView) findViewById(R.id.recharge_road_in_balance);
		amountInput = (EditText) findViewById(R.id.wallet_opt_money);
		TextView accNameView = (TextView) findViewById(R.id.wallet_opt_acc);
		TextView walletNameView = (TextView) findViewById(R.id.wallet_opt_wallet);
		TextView walletBalanceView = (TextView) findViewById(R.id.wallet_opt_balance);
		TextView walletChangeView =  (TextView) findViewById(R.id.wallet_opt_change);
		TextView amountPromptView = (TextView) findViewById(R.id.wallet_opt_prompt);

		amountPromptView.setText("充值金额");
		// INVISIBLE hides the view but keeps its space in the layout.
		walletChangeView.setVisibility(View.INVISIBLE);
		accNameView.setText(requester.getField("QueryAccInfo.aspx", "AccName"));
		Intent intent = getIntent();
		balance.setText(intent.getStringExtra("Money"));
		walletNameView.setText(intent.getStringExtra("WalletName"));
		walletBalanceView.setText(intent.getStringExtra("WalletMoney"));

		loginCode = intent.getStringExtra("LoginCode");
		accId = intent.getStringExtra("AccID");
	}

	@Override
	public void update(Observable observable, Object data) {
		finish();
	}

}
