/*
 * Rebinds an account to this device after SMS verification. The code button runs task 4, which
 * looks up the phone number for the passed user number and password, asks the JPush SMSSDK to send
 * a code, and shows the number masked. The OK button checks the typed code with the SDK. On
 * success it runs task 5 to bind the typed account, password and device id, and finishes when that
 * succeeds. SDK callbacks post messages to MessageHandler, which applies the UI changes on the
 * activity's thread.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.sms.SMSSDK;
import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.lang.ref.WeakReference;

public class DeviceChange extends Activity implements View.OnClickListener,
		SmscheckListener, SmscodeListener, TaskCallback {

	private ApiService helper;
	private String userNumber, account, phoneNum, password, verCode;
	private LinearLayout phoneNumLayout;
	private TextView phoneNumText;
	private EditText verCodeEdit, idNumEdit;
	private Button verCodeButton, okButton;
	private SMSSDK smsSdk;
	private final MessageHandler handler = new MessageHandler(this);

	/**
	 * Counts down 60 seconds in one-second ticks, showing the seconds left on the button, and
	 * re-enables the button at the end. Failure paths cancel the timer and re-enable the button
	 * themselves.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			verCodeButton.setText((millisUntilFinished / 1000) + "s后重新获取");
		}

		@Override
		public void onFinish() {
			setVerCodeEnabled(true);
		}
	};

	// 初始化视图
	private void initViews() {
		helper.setTitleText("更换设备");

		idNumEdit = (EditText) findViewById(R.id.et_id_num);
		idNumEdit.setText(userNumber);
		verCodeEdit = (EditText) findViewById(R.id.et_ver_code);

		verCodeButton = (Button) findViewById(R.id.btn_ver_code);
		verCodeButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

		phoneNumLayout = (LinearLayout) findViewById(R.id.ll_phone_num);
		phoneNumText = (TextView) findViewById(R.id.tv_phone_num);
	}

	// 设置按钮可使能/禁用
	private void setVerCodeEnabled(boolean enable) {
		// Enabling also restores the button label that the countdown overwrote; disabling leaves
		// the current text in place.
		int colorId;
		if (enable) {
			verCodeButton.setText("获取验证码");
			verCodeButton.setEnabled(true);
			colorId = R.color.state_font_color;
		} else {
			verCodeButton.setEnabled(false);
			colorId = R.color.text_disable;
		}
		verCodeButton.setTextColor(getResources().getColor(colorId));
	}

	// 检查账户输入情况
	private boolean checkAccountInput() {
		// Stores the trimmed input in account, which task 5 later sends.
		account = idNumEdit.getText().toString().trim();
		if (account.equals("")) {
			helper.showToast("请先输入帐号或学号");
			return false;
		}
		return true;
	}

	@Override
	public boolean performRequest(int taskType) {
		String params;
		switch (taskType) {
			case 4:
				params = RequestBuilder
						.buildQueryPhone(userNumber, password);
				return helper.request("QueryPhoneNum.aspx", params);

			case 5:
				// Binds with the account typed on screen, whereas task 4 looked up the phone by
				// the userNumber from the intent.
				params = RequestBuilder.buildBindPhone(account, password, helper.getDeviceId());
				return helper.request("BindPhone.aspx", params);

			default:
				return false;
		}
	}

	@Override
	public void onTaskSuccess(int taskType) {
		switch (taskType) {
			case 4:
				phoneNum = helper.getField("QueryPhoneNum.aspx", "PhoneNum");
				smsSdk.getSmsCodeAsyn(phoneNum, "1", this);
				// Keeps the first three characters and those at 7–10, so an 11-digit number such
				// as 01234567890 is shown as 012****7890.
				String maskedPhone = phoneNum.substring(0, 3) + "****"
						+ phoneNum.substring(7, 11);
				phoneNumText.setText(maskedPhone);
				break;

			case 5:
				helper.showToast("绑定成功！");
				finish();
				break;
		}
	}

	@Override
	public void onTaskFailure(int taskType) {
		switch (taskType) {
			case 4:
				// A failed lookup stops the countdown and re-enables the button at once so the
				// user can retry.
				helper.showError();
				countDownTimer.cancel();
				setVerCodeEnabled(true);
				break;

			case 5:
				helper.showToast("重新绑定手机失败");
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ver_code:
				// The button is disabled and the countdown started before the lookup task runs, so
				// repeated taps cannot start a second request.
				setVerCodeEnabled(false);
				countDownTimer.start();
				helper.startTask(this, 4);
				break;

			case R.id.btn_ok:
				if (!checkAccountInput())
					return;

				verCode = verCodeEdit.getText().toString().trim();
				if (verCode.equals("")) {
					helper.showToast("请先获取验证码");
					return;
				}
				// phoneNum comes from the successful task 4, so the code is checked against the
				// number it was sent to.
				smsSdk.checkSmsCode(phoneNum, verCode, this);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_change);
		helper = new ApiService(this);
		userNumber = getIntent().getStringExtra("UserNumber");
		password = getIntent().getStringExtra("PassWord");

		smsSdk = SMSSDK.getInstance();
		smsSdk.initSdk(this);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void getCodeSuccess(String uuid) {
		// Message 3 makes the masked phone row visible.
		handler.sendEmptyMessage(3);
	}

	@Override
	public void getCodeFail(int code, String msg) {
		String str;
		switch (code) {
			case 3002:
				str = "无效的手机号码";
				break;

			case 4011:
				str = "发送超频";
				break;

			case 2998:
				str = "网络错误";
				break;

			default:
				str = "发送验证码失败";
		}
		Message message = Message.obtain();
		// Message 1 stops the countdown, re-enables the button, shows this text and hides the
		// phone row.
		message.what = 1;
		message.obj = str;
		handler.sendMessage(message);
	}

	@Override
	public void checkCodeSuccess(String uuid) {
		// Only once the code is accepted does the bind request run.
		helper.startTask(this, 5);
	}

	@Override
	public void checkCodeFail(int code, String msg) {
		String str;
		switch (code) {
			case 4015:
				str = "验证码不正确";
				break;

			case 4017:
				str = "验证码超时";
				break;

			case 4018:
				str = "重复验证";
				break;

			default:
				str = "验证码验证失败";
		}
		Message message = Message.obtain();
		message.what = 2;
		message.obj = str;
		handler.sendMessage(message);
	}

	/**
	 * 用于跨线程传递验证码对象
	 */
	private static class MessageHandler extends Handler {
		/**
		 * Held weakly so pending messages do not keep a finished activity alive; messages that
		 * arrive after it is collected are dropped.
		 */
		private final WeakReference<DeviceChange> changeRef;

		private MessageHandler(DeviceChange change) {
			// Handler() binds to the looper of the constructing thread, which is the activity's
			// main thread here, because the handler is a field initialised during construction.
			super();
			changeRef = new WeakReference<>(change);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DeviceChange change = changeRef.get();
			if (change == null)
				return;

			String str = "";
			if (msg.obj != null)
				str = msg.obj.toString();

			switch (msg.what) {
				case 1:
					change.countDownTimer.cancel();
					change.setVerCodeEnabled(true);
					change.helper.showToast(str);
					change.phoneNumLayout.setVisibility(View.GONE);
					break;

				case 2:
					change.helper.showToast(str);
					break;

				case 3:
					change.phoneNumLayout.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
}
