package com.lanmenix.jobs;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.*;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.*;
import com.google.zxing.qrcode.*;
import com.lanmenix.account.*;
import com.lanmenix.popwindow.*;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.test.AppTest;
import com.lanmenix.utility.QrEncryptor;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.net.*;
import java.util.*;
import java.util.regex.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 (payment code) and 9 (scan); the payment code against the terminal's check. */
public class PayTest extends AppTest {

    /** A request to the stand-in server, as the terminal or another client sends it. */
    static String post(String url, String... nameValues) throws Exception {
        StringBuilder b = new StringBuilder("<Request>");
        for (int i = 0; i < nameValues.length; i += 2) b.append(String.format("<%1$s>%2$s</%1$s>", nameValues[i], nameValues[i + 1]));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.append("</Request>").toString().getBytes("UTF-8"));
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String decode(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        LuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void paymentCodeIsPaidAtTheTerminal() throws Exception {
        AccountMain main = login();
        waitFor(() -> main.findViewById(R.id.iv_card) != null);
        click(main, R.id.iv_card);
        ActivityController<VirtualCard> c = Robolectric.buildActivity(VirtualCard.class, waitForStart(main)).setup();
        VirtualCard card = c.get();
        ImageView qr = (ImageView) card.findViewById(R.id.virtual_card_qr);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        String first = decode(qr);
        ListView cars = (ListView) card.findViewById(R.id.list_car_info);
        assertEquals(2, cars.getCount());
        View row = cars.getAdapter().getView(0, null, cars);
        assertEquals("京A12345 准入", text(row, R.id.item_tv_car_num) + " " + text(row, R.id.item_tv_auth));
        assertEquals("已过期", text(cars.getAdapter().getView(1, null, cars), R.id.item_tv_lost_data));
        click(card, R.id.virtual_card_header_pic);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoDialog);
        click(card, R.id.virtual_card_qr);
        ViewGroup content = (ViewGroup) card.findViewById(android.R.id.content);
        assertTrue(((BigQrCode) content.getChildAt(content.getChildCount() - 1)).isDisplayed());
        click(card, R.id.tv_refresh);
        waitFor(() -> !decode(qr).equals(first));

        String answer = post(server.getUrl() + "/Terminal/Pay", "QrCode", decode(qr), "Amount", "5.00");
        assertEquals("1", field(answer, "ResultCode"));
        assertEquals("251.80", server.balance("10001", "1"));
        PaySuccess done = launch(PaySuccess.class, waitForStart(card));
        assertEquals("支付成功", text(HomeTest.root(done), R.id.success_recharge_msg));
        click(done, R.id.success_recharge_done);
        assertTrue(card.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void terminalChecksTheEncryptedPayload() throws Exception {
        String order = field(post(server.getUrl() + "/GetOrderNum.aspx", "AccNum", "10001"), "OrderNum");
        String random = field(post(server.getUrl() + "/GetRandomNum.aspx", "AccNum", "10001"), "RandomNum");
        byte[] plain = ("1,1,3,1001,10001,3001234567,张三,0102301," + order + "," + random).getBytes("GB2312");
        String cipher = QrEncryptor.encrypt(QrEncryptor.makeKey(1001, 3), plain);
        int sum = QrEncryptor.checksum(cipher.getBytes("GB2312"), cipher.length());
        String pay = server.getUrl() + "/Terminal/Pay";
        assertEquals("付款码校验失败", field(post(pay, "QrCode", cipher + "," + (sum + 1), "Amount", "1.00"), "Msg"));
        assertEquals("支付成功", field(post(pay, "QrCode", cipher + "," + sum, "Amount", "1.00"), "Msg"));
        assertEquals("255.80", server.balance("10001", "1"));
    }

    @Test
    public void scanAsksForTheCameraAndDecodesAFrame() throws Exception {
        AccountMain main = login();
        waitFor(() -> main.findViewById(R.id.main_iv_scan) != null);
        click(main, R.id.main_iv_scan); // the wallets load first, then the camera permission is asked
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1}); // refused
        assertEquals("该应用的相机权限被禁用，请在开启权限后重试",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(main, R.id.main_iv_scan);
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != asked);
        PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[]{0}); // granted
        Scan scan = launch(Scan.class, waitForStart(main));

        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("CARD-20230001", BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals("CARD-20230001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
