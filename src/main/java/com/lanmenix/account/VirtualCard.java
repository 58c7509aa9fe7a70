/*
 * Shows the account holder's virtual card screen: profile fields and car records read through
 * ApiService, plus a QR code built on a background thread and handed to the UI through a
 * weak-referenced Handler. Two timers start numbered tasks via ApiService.startTask, with this
 * activity as the TaskCallback. Task 2 fetches a new random number every three minutes and on
 * refresh clicks, and its success triggers a new QR build. Task 1 polls order info every second
 * and opens PaySuccess when the record flag is 1 or 2. The isVisible and isRefreshing flags gate
 * both tasks, and any EventBroadcaster notification finishes the screen.
 */
package com.lanmenix.account;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenix.adapter.CarInfoAdapter;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.popwindow.PhotoDialog;
import com.lanmenix.qr.QRCodeEncoder;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.EventBroadcaster;
import com.lanmenix.utility.QrEncryptor;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VirtualCard extends FragmentActivity
        implements TypeEvaluator, ValueAnimator.AnimatorUpdateListener, View.OnClickListener, TaskCallback, Observer {
    
    /**
     * Delivers the finished QR bitmap on the main thread, because the handler is created while the
     * activity is constructed. The weak reference lets a destroyed activity be collected, and in
     * that case the message is dropped.
     */
    private static class QrBitmapHandler extends Handler {
        
        private final WeakReference<VirtualCard> cardRef;
        
        private QrBitmapHandler(VirtualCard card) {
            cardRef = new WeakReference<>(card);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VirtualCard card = cardRef.get();
            if (card == null) {
                return;
            }
            // Dismisses the progress shown by initViews or a refresh click and stores the bitmap
            // so showBigQrCode can reuse it. The bitmap is copied into the popup only while the
            // popup is displayed.
            card.netHelper.dismissProgress();
            card.qrBitmap = (Bitmap) msg.obj;
            card.qrImageView.setImageBitmap(card.qrBitmap);
            if ((card.bigQrCode != null) && card.bigQrCode.isDisplayed()) {
                card.bigQrCode.setQrBitmap(card.qrBitmap);
            }
        }
    }
    
    /**
     * Runs every second from pollTimer and requests order info (task 1) only while the activity is
     * in the foreground.
     */
    class OrderPollTask extends TimerTask {
        
        @Override
        public void run() {
            if (isVisible) {
                netHelper.startTask(VirtualCard.this, 1);
            }
        }
    }
    
    /**
     * Runs every three minutes. isRefreshing is set here and cleared in onTaskSuccess or
     * onTaskFailure, so a timed fetch is skipped while an earlier one is still pending.
     */
    class QrRefreshTask extends TimerTask {
        
        @Override
        public void run() {
            if (isVisible && !isRefreshing) {
                isRefreshing = true;
                netHelper.startTask(VirtualCard.this, 2);
            }
        }
    }
    
    /**
     * Cleared in onPause and onStop and set in onResume. The timer tasks read it to skip network
     * work while the screen is not in the foreground.
     */
    private boolean isVisible = true;
    private boolean isRefreshing = false;
    private TextView refreshText;
    private ImageView qrImageView;
    private ApiService netHelper;
    private ArrayList<HashMap<String, String>> carList;
    private CarInfoAdapter carAdapter;
    private ListView carListView;
    private Timer refreshTimer;
    private Timer pollTimer;
    private String perCode;
    /**
     * Set by loadCardId from the account entry whose AccType is "0", and stays null if there is
     * none.
     */
    private String cardId;
    private String customerId;
    private String agentId;
    /**
     * orderNum and randomNum are read again by loadOrderAndRandom before every QR build, so each
     * code carries the latest values ApiService returns for those pages.
     */
    private String orderNum;
    private String randomNum;
    private String accNum;
    private BigQrCode bigQrCode;
    private Bitmap qrBitmap;
    private final QrBitmapHandler qrHandler = new QrBitmapHandler(this);
    
    /**
     * Fills the header, name, PerCode, post line and car list from fields ApiService holds for the
     * named pages. It then starts both timers and shows a progress indicator, which the first QR
     * bitmap or task result dismisses.
     */
    private void initViews() {
        // set header image
        ImageView header = (ImageView) findViewById(R.id.virtual_card_header_pic);
        netHelper.showPhoto(header);
        header.setOnClickListener(this);
        
        // back button
        TextView title = (TextView) findViewById(R.id.title_back);
        title.setOnClickListener(this);
        
        // set name
        title = (TextView) findViewById(R.id.virtual_card_name);
        title.setText(netHelper.getField("QueryAccInfo.aspx", "AccName"));
        
        // set PerCode
        title = (TextView) findViewById(R.id.virtual_card_per_code);
        title.setText(netHelper.getField("QueryAccInfo.aspx", "PerCode"));
        
        // set PostName and PolityName
        title = (TextView) findViewById(R.id.virtual_card_post_name);
        String postPolityStr = getResources().getString(R.string.post_name);
        String postStr = netHelper.getField("QueryAccInfo.aspx", "PostName");
        String polityStr = netHelper.getField("QueryAccInfo.aspx", "PolityName");
        // The post and polity line is shown only when both parts are non-empty; otherwise the text
        // is set to an empty string instead of the format.
        if (!"".equals(postStr) && !"".equals(polityStr)) {
            postPolityStr = String.format(postPolityStr, postStr, polityStr);
        } else {
            postPolityStr = "";
        }
        title.setText(postPolityStr);
        
        // set car info
        carListView = (ListView) findViewById(R.id.list_car_info);
        String[] from = new String[]{"CarCode", "AccName", "AdmitFlag", "Remark"};
        int[] to = new int[]{R.id.item_tv_car_num, R.id.item_tv_owner_name, R.id.item_tv_auth, R.id.item_tv_auth_door};
        carAdapter = new CarInfoAdapter(this, carList, R.layout.item_car_info, from, to);
        carListView.setAdapter(carAdapter);
        
        netHelper.getList("GetCarInfo.aspx", carList);
        // With no car records, one row with an empty AccName is added so the list still shows an
        // item. This row has no AdmitFlag, so it never counts as admitted below.
        if (carList.size() == 0) {
            HashMap<String, String> map = new HashMap<>();
            map.put("AccName", "");
            carList.add(map);
        }
        carAdapter.notifyDataSetChanged();
        
        // check if admitted
        LinearLayout parent = (LinearLayout) findViewById(R.id.virtual_card_parent);
        boolean isAdmitted = false;
        for (HashMap<String, String> carInfo : carList) {
            if ("1".equals(carInfo.get("AdmitFlag"))) {
                isAdmitted = true;
                break;
            }
        }
        // The normal background colour is applied only when at least one car row has AdmitFlag
        // "1"; otherwise the layout's default background stays.
        if (isAdmitted) {
            parent.setBackgroundColor(getResources().getColor(R.color.virtual_card_bg_normal));
        }
        
        // init refresh component
        qrImageView = (ImageView) findViewById(R.id.virtual_card_qr);
        refreshText = (TextView) findViewById(R.id.tv_refresh);
        qrImageView.setOnClickListener(this);
        refreshText.setOnClickListener(this);
        refreshTimer = new Timer();
        // The first QR refresh runs after 180000 ms (three minutes) and repeats every three
        // minutes. The order poll starts after one second and repeats each second. Both timers run
        // on their own threads and are cancelled in onDestroy.
        refreshTimer.schedule(new QrRefreshTask(), 180000, 180000);
        pollTimer = new Timer();
        pollTimer.schedule(new OrderPollTask(), 1000, 1000);
        
        // init parameters
        accNum = netHelper.getAccNum();
        customerId = netHelper.getField("LogIn.aspx", "CustomerID");
        agentId = netHelper.getField("LogIn.aspx", "AgentID");
        perCode = netHelper.getField("QueryAccInfo.aspx", "PerCode");
        
        netHelper.showProgress();
    }
    
    /**
     * Counts bytes above 127 among the first eight; in GB2312 these are halves of double-byte
     * characters. An even count means byte eight ends a character rather than splitting one.
     * Example: four two-byte characters give eight high bytes, so the count is 8 and the result is
     * true. The array needs at least eight bytes.
     */
    private boolean hasEvenHighBytes(byte[] src) {
        int count = 0;
        for (int i = 0; i < 8; i++) {
            if ((src[i] & 0xff) > 127) {
                count++;
            }
        }
        return (count % 2) == 0;
    }
    
    /**
     * Scans the QueryAccInfo list; when several entries have AccType "0", the last one wins.
     */
    private void loadCardId() {
        ArrayList<HashMap<String, String>> accList = new ArrayList<>();
        netHelper.getList("QueryAccInfo.aspx", accList);
        for (HashMap<String, String> map : accList) {
            if (map.get("AccType").equals("0")) {
                cardId = map.get("CardID");
            }
        }
    }
    
    /**
     * A screenBrightness of 1f is the maximum window brightness and overrides the system setting
     * while this window is shown. The keep-screen-on flag stops the display from timing out.
     */
    private void setMaxBrightness() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = 1f;
        window.setAttributes(params);
    }
    
    /**
     * Interpolates each edge linearly by fraction, and the int cast truncates toward zero.
     * Example: left going from 100 to 30 at fraction 0.5 gives 100 + (int)(-70 * 0.5) = 65. right
     * is set equal to the interpolated left.
     */
    public Rect interpolateRect(float fraction, Rect startRect, Rect endRect) {
        int left = startRect.left + (int) ((endRect.left - startRect.left) * fraction);
        int top = startRect.top + (int) ((endRect.top - startRect.top) * fraction);
        int right = left;
        int bottom = startRect.bottom + (int) ((endRect.bottom - startRect.bottom) * fraction);
        return new Rect(left, top, right, bottom);
    }
    
    /**
     * Registers as an observer before checking the flag. Observable.addObserver ignores an
     * observer that is already registered, so repeated polls add no duplicates. Recflag 1 or 2 is
     * passed on as the Flag extra, and any other value opens nothing.
     */
    private void openPaySuccess() {
        String recFlag = netHelper.getField("GetOrderInfo.aspx", "Recflag");
        EventBroadcaster.getInstance().addObserver(this);
        int flag;
        if (recFlag.equals("1")) {
            flag = 1;
        } else if (recFlag.equals("2")) {
            flag = 2;
        } else {
            return;
        }
        Intent intent = new Intent(VirtualCard.this, PaySuccess.class);
        intent.putExtra("Flag", flag);
        startActivity(intent);
    }
    
    /**
     * Builds the start rectangle from the small QR's window position. top is y minus the screen
     * height, and bottom is the negated sum of top and the view height. Example: a 1920 screen and
     * a QR at y 800 with height 400 give top -1120 and bottom 720. The popup is created once and
     * reused.
     */
    private void showBigQrCode() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        int[] qrCoord = new int[2];
        qrImageView.getLocationInWindow(qrCoord);
        int top = qrCoord[1] - screenHeight;
        int bottom = -(top + qrImageView.getHeight());
        Rect startRect = new Rect(qrCoord[0], qrCoord[1], qrCoord[0], bottom);
        if (bigQrCode == null) {
            bigQrCode = new BigQrCode(this, qrImageView, startRect);
        }
        // The bitmap may still be null if no QR has arrived yet; the handler pushes it in later
        // while the popup is displayed.
        bigQrCode.setQrBitmap(qrBitmap);  // init image
        bigQrCode.display();
        int margin = ApiService.dip2px(this, 30);
        int endBottom = 0;
        Rect endRect = new Rect(margin, endBottom, margin, endBottom);
        
        // This activity is the TypeEvaluator, so each frame's Rect comes from interpolateRect. The
        // rectangle animation and the alpha fade from 0 to 1 run together for 500 ms.
        ValueAnimator rectAnim = ValueAnimator.ofObject(this, startRect, endRect);
        rectAnim.addUpdateListener(this);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(bigQrCode, "alpha", 0.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(rectAnim).with(alphaAnim);
        animatorSet.setDuration(500);
        animatorSet.start();
    }
    
    /**
     * Does field reads, key derivation, encryption and bitmap encoding off the UI thread. The
     * payload joins two leading 1 values, agent, customer, account, card, shortened name, PerCode,
     * order and random numbers with commas, encoded as GB2312. The encrypted string then gets a
     * comma and a checksum of its own GB2312 bytes appended. An exception such as a non-numeric ID
     * is only printed, and a null encryption result ends the attempt. In both cases no message is
     * sent.
     */
    private void requestQrCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadOrderAndRandom();
                    int customer = Integer.parseInt(customerId);
                    int agent = Integer.parseInt(agentId);
                    byte[] keys = QrEncryptor.makeKey(customer, agent);
                    String rawAccName = getShortAccName();
                    String src = "1,1," + agentId + "," + customerId + "," +
                            accNum + "," + cardId + "," + rawAccName + "," +
                            perCode + "," + orderNum + "," + randomNum;
                    byte[] srcBytes = src.getBytes("GB2312");
                    String qrStr = QrEncryptor.encrypt(keys, srcBytes);
                    if (qrStr == null) {
                        return;
                    }
                    byte[] bytes = qrStr.getBytes("GB2312");
                    qrStr += "," + QrEncryptor.checksum(bytes, bytes.length);
                    
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(VirtualCard.this, qrStr);
                    Message message = qrHandler.obtainMessage();
                    message.obj = qrCodeEncoder.encodeAsBitmap();
                    message.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Both values come from whatever ApiService holds for these pages. onTaskSuccess for task 2
     * calls requestQrCode after a fresh GetRandomNum response.
     */
    private void loadOrderAndRandom() {
        orderNum = netHelper.getField("GetOrderNum.aspx", "OrderNum");
        randomNum = netHelper.getField("GetRandomNum.aspx", "RandomNum");
    }
    
    /**
     * Limits the name to eight GB2312 bytes without cutting a double-byte character. When the
     * first eight bytes hold an odd number of high bytes, the eighth byte starts a character, so
     * only seven bytes are kept. Example: 'A' plus four two-byte characters (9 bytes) has seven
     * high bytes in the first eight, so 'A' and three characters remain.
     */
    private String getShortAccName() throws UnsupportedEncodingException {
        String rawAccName = netHelper.getField("QueryAccInfo.aspx", "AccName");
        byte[] bytes = rawAccName.getBytes("GB2312");
        byte[] shortBytes;
        if (bytes.length > 8) {
            if (hasEvenHighBytes(bytes)) {
                shortBytes = new byte[8];
                System.arraycopy(bytes, 0, shortBytes, 0, 8);
            } else {
                shortBytes = new byte[7];
                System.arraycopy(bytes, 0, shortBytes, 0, 7);
            }
        } else {
            shortBytes = bytes;
        }
        rawAccName = new String(shortBytes, "GB2312");
        return rawAccName;
    }
    
    /**
     * Runs the request for the task number given to startTask. Task 1 asks for order info using
     * the order number held for GetOrderNum, task 2 asks for a new random number for accNum, and
     * any other number returns false.
     */
    @Override
    public boolean performRequest(int what) {
        switch (what) {
            case 1:
                String orderNum = netHelper.getField("GetOrderNum.aspx", "OrderNum");
                return netHelper.request("GetOrderInfo.aspx", RequestBuilder.buildOrderInfo(orderNum));
            case 2:
                return netHelper.request("GetRandomNum.aspx", RequestBuilder.buildGetRandomNum(accNum));
            default:
                return false;
        }
    }
    
    /**
     * Task 1 hands over to openPaySuccess. Task 2 starts a QR build with the fresh random number
     * and clears isRefreshing so the next timer tick may fetch again. The build runs
     * asynchronously, so the flag is cleared before the bitmap exists.
     */
    @Override
    public void onTaskSuccess(int what) {
        netHelper.dismissProgress();
        switch (what) {
            case 1:
                openPaySuccess();
                break;
            case 2:
                requestQrCode();
                isRefreshing = false;
                break;
            default:
                break;
        }
    }
    
    /**
     * An error is shown only for random-number fetches, so order polls fail silently each second.
     * isRefreshing is cleared for either task.
     */
    @Override
    public void onTaskFailure(int what) {
        netHelper.dismissProgress();
        if (what == 2) {
            netHelper.showError();
        }
        isRefreshing = false;
    }
    
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolateRect(fraction, (Rect) startValue, (Rect) endValue);
    }
    
    /**
     * Each animation frame moves the popup to the Rect produced by evaluate. bigQrCode is non-null
     * here because showBigQrCode creates it before starting the animator.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Rect rect = (Rect) animation.getAnimatedValue();
        bigQrCode.updateBounds(rect);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.virtual_card_header_pic: {
                // The photo is a Base64 string from QueryAccPhoto, and an empty or missing value
                // opens nothing.
                String photoStr = netHelper.getField("QueryAccPhoto.aspx", "Photo");
                if (photoStr == null || photoStr.equals("")) {
                    return;
                }
                byte[] bitmapArray = Base64.decode(photoStr, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                new PhotoDialog(this, bitmap).show();
                break;
            }
            case R.id.virtual_card_qr:
                showBigQrCode();
                break;
            // A manual refresh runs task 2 directly, without checking or setting isRefreshing.
            case R.id.tv_refresh:
                netHelper.showProgress();
                netHelper.startTask(this, 2);
                break;
            default:
                break;
        }
    }
    
    /**
     * The order matters here. netHelper and carList must exist before initViews, which reads
     * accNum, customerId, agentId and perCode for the QR. loadCardId must fill cardId before the
     * first QR build.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMaxBrightness();
        setContentView(R.layout.virtual_card);
        
        Window window = getWindow();
        // Blocks screenshots and insecure displays of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        netHelper = new ApiService(this);
        carList = new ArrayList<>();
        initViews();
        loadCardId();
        requestQrCode();
    }
    
    /**
     * Cancels both timers so no further tasks start, and unregisters from EventBroadcaster, which
     * openPaySuccess may have joined.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bigQrCode != null) {
            bigQrCode.release();
        }
        refreshTimer.cancel();
        pollTimer.cancel();
        EventBroadcaster.getInstance().deleteObserver(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }
    
    /**
     * Any broadcast from EventBroadcaster closes this screen, and the payload is ignored.
     */
    @Override
    public void update(Observable observable, Object payData) {
        finish();
    }
}
