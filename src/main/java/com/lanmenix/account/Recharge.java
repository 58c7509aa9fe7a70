/*
 * Moves money from the linked bank card to the account, then polls for the result. The screen
 * shows the bank name and the last four digits of the card, takes an amount and asks for a
 * password, then sends the transfer as task 1. When task 1 succeeds it saves the order number and
 * starts a Timer that runs StatusPollTask at once and every 500 ms after that. Each run starts
 * task 2 to read the status. Polling ends through finishWithMessage, which happens on Status "1",
 * on a failed status request, or after 5 seconds. The activity closes once EventBroadcaster
 * notifies it through update.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmenix.callback.InputCallback;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.success.RechargeSuccess;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.EventBroadcaster;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class Recharge extends Activity implements View.OnClickListener, TaskCallback, InputCallback, Observer {
	private ApiService requester;
	private EditText amountInput;
	private String amount;
	private String password;
	/**
	 * Created when the transfer succeeds; finishWithMessage cancels it.
	 */
	private Timer pollTimer;
	private String orderNum;
	private long startTime;
	/**
	 * Starts true and is only set false in finishWithMessage, so each activity instance ends the
	 * flow at most once.
	 */
	private boolean polling = true;

	/**
	 * Registers as an observer so a later broadcast finishes this screen through update. It also
	 * ends polling and cancels the poll timer, which stops further status requests. Runs once:
	 * answers of status requests still in flight, and the time limit, are ignored after that.
	 */
	private synchronized void finishWithMessage(String message) {
		if (!polling) {
			return;
		}
		polling = false;
		requester.dismissPasswordDialog();
		EventBroadcaster.getInstance().addObserver(this);
		Intent intent = new Intent(this, RechargeSuccess.class);
		intent.putExtra("Flag", message);
		startActivity(intent);
		pollTimer.cancel();
	}

	@Override
	public void onPasswordEntered(String password) {
		// Stored before task 1 starts because performRequest reads it when it builds the transfer
		// request.
		this.password = password;
		requester.startTask(this, 1);
	}

	@Override
	public boolean performRequest(int requestNum) {
		String request;
		String type;
		switch (requestNum) {
		case 1:
			request = RequestBuilder.bankTransfer(requester.getAccNum(), amount, password);
			type = "BankTransfer.aspx";
			break;
		case 2:
			request = RequestBuilder.getRechargeStatus(orderNum);
			type = "GetRechargeStatus.aspx";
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
			// The order number has to be saved before the timer starts, because every poll request
			// is built from it.
			orderNum = requester.getField("BankTransfer.aspx", "OrderNum");
			pollTimer = new Timer();
			StatusPollTask task = new StatusPollTask();
			startTime = System.currentTimeMillis();
			// With no delay and a 500 ms period, polls go out at about 0, 500 and so on up to 4500
			// ms. The first run at 5000 ms or later ends the flow with the submitted message.
			pollTimer.schedule(task, 0, 500);
			break;
		case 2:
			String status = requester.getField("GetRechargeStatus.aspx", "Status");
			// Any other status leaves polling on, and the next timer run asks again.
			if (status.equals("1")) {
				finishWithMessage("充值成功");
			}
			break;
		}
	}

	@Override
	public void onTaskFailure(int requestNum) {
		// A failed transfer shows an error and stays on this screen. A failed status query instead
		// ends the flow with the submitted message, the same one used when time runs out.
		switch (requestNum) {
		case 1:
			requester.dismissPasswordDialog();
			requester.showError();
			break;
		case 2:
			finishWithMessage("充值申请已提交");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		amount = amountInput.getText().toString();
		// Only an empty amount is rejected here; any other text is passed on to the transfer
		// request unchanged.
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
		setContentView(R.layout.recharge);

		requester = new ApiService(this);

		TextView bankNameView = (TextView) findViewById(R.id.recharge_bank_name);
		TextView bankNumView = (TextView) findViewById(R.id.recharge_bank_num);
		amountInput = (EditText) findViewById(R.id.recharge_money);
		Button nextButton = (Button) findViewById(R.id.recharge_next);

		bankNameView.setText(requester.getField("QueryAccInfo.aspx", "BankName"));
		String bankNum = requester.getField("QueryAccInfo.aspx", "BankCard");
		// Shows the last four characters, so the cached BankCard value must be at least four
		// characters long, or substring throws.
		bankNumView.setText(bankNum.substring(bankNum.length() - 4));

		requester.setTitleText("充值");
		nextButton.setOnClickListener(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		finish();
	}

	// Polls the recharge status for up to 5 seconds
	private class StatusPollTask extends TimerTask {
		@Override
		public void run() {
			// Once polling is false, runs still queued on the timer do nothing.
			if (polling) {
				if (System.currentTimeMillis() - startTime < 5000) {
					requester.startTask(Recharge.this, 2);
				} else {
					finishWithMessage("充值申请已提交");
				}
			}
		}
	}

}
