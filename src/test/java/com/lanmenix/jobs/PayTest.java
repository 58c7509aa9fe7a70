/*
 * Covers paying with the virtual card's QR code and scanning a code with the camera. The helpers
 * send an XML request to the server the way a terminal would, pull one element from an XML answer,
 * and decode the QR bitmap shown in an image view with ZXing. answerPermission plays the system's
 * side of a runtime permission request. The payment test drives VirtualCard through an
 * ActivityController so it can pause and resume it, and the scan test writes a QR code into a
 * camera frame and feeds it to the Scan screen's preview callback.
 */
package com.lanmenix.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmenix.account.AccountMain;
import com.lanmenix.adapter.CarInfoAdapter;
import com.lanmenix.account.Scan;
import com.lanmenix.account.VirtualCard;
import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.popwindow.PhotoDialog;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.test.AppTest;
import com.lanmenix.zytk40.jiugang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment code and the scan. */
public class PayTest extends AppTest {

    /** A request to the stand-in server, as the terminal or another client sends it. */
    static String post(String url, String... nameValues) throws Exception {
        // Reads nameValues as name, value, name, value: each pair becomes <name>value</name>
        // inside <Request>. Values are inserted as given, and an odd count throws when the last
        // name has no value.
        StringBuilder b = new StringBuilder("<Request>");
        for (int i = 0; i < nameValues.length; i += 2) {
            b.append(String.format("<%1$s>%2$s</%1$s>", nameValues[i], nameValues[i + 1]));
        }
        // setDoOutput makes the request carry the body as a POST, and the body is written before
        // the answer is read.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.append("</Request>").toString().getBytes("UTF-8"));
        // The \A delimiter makes the whole answer a single token; an empty answer makes next
        // throw.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static String field(String xml, String name) {
        // The non-greedy match returns the content of the first element with that name, or null
        // when there is none; the dot does not cross line breaks, so a value spanning lines is not
        // found.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String decode(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels row by row into an array that ZXing reads as luminance.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        LuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        // PURE_BARCODE tells the reader the image holds only the code, unrotated; when no code is
        // found the reader throws.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Answers the camera permission request that the screen started, as the system does. */
    void answerPermission(AccountMain main, int grant) throws Exception {
        // The screen's permission request shows up as a started intent with the platform's
        // request-permissions action, and its first asked name must be the camera.
        Intent request = waitForStart(main);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // Only a granted answer changes the app's permission state, so a later camera check sees
        // it.
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(asked);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        // The answer arrives as the result of the request intent, and idling the main looper runs
        // the screen's permission callback before the caller goes on.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paymentCodeIsPaidAtTheTerminal() throws Exception {
        AccountMain main = login();
        waitFor(() -> main.findViewById(R.id.iv_card) != null);
        click(main, R.id.iv_card);
        // Built through a controller instead of launch so the test can drive the screen's
        // lifecycle later.
        ActivityController<VirtualCard> c = Robolectric.buildActivity(VirtualCard.class, waitForStart(main)).setup();
        VirtualCard card = c.get();
        ImageView qr = (ImageView) card.findViewById(R.id.virtual_card_qr);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        // Keeps the first code so the wait after the refresh can tell that it was replaced.
        String first = decode(qr);
        ListView cars = (ListView) card.findViewById(R.id.list_car_info);
        // Two car rows: the first shows the plate and its admission, the second an expired date.
        assertEquals(2, cars.getCount());
        View row = cars.getAdapter().getView(0, null, cars);
        assertEquals("京A12345 准入", text(row, R.id.item_tv_car_num) + " " + text(row, R.id.item_tv_auth));
        assertEquals("已过期", text(cars.getAdapter().getView(1, null, cars), R.id.item_tv_lost_data));
        click(card, R.id.virtual_card_header_pic);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoDialog);
        click(card, R.id.virtual_card_qr);
        ViewGroup content = (ViewGroup) card.findViewById(android.R.id.content);
        // The enlarged code is added as the last child of the content view.
        assertTrue(((BigQrCode) content.getChildAt(content.getChildCount() - 1)).isDisplayed());
        click(card, R.id.tv_refresh);
        waitFor(() -> !decode(qr).equals(first));
        c.pause().stop().restart().resume(); // the order is polled again after the screen comes back

        // The terminal pays 5.00 with the code now shown, so the wallet drops from 256.80 to
        // 251.80.
        String answer = post(server.getUrl() + "/Terminal/Pay", "QrCode", decode(qr), "Amount", "5.00");
        assertEquals("1", field(answer, "ResultCode"));
        assertEquals("251.80", server.balance("10001", "1"));
        // Once the payment is recorded the card screen opens PaySuccess, and that screen's done
        // button also finishes the card screen.
        PaySuccess done = launch(PaySuccess.class, waitForStart(card));
        assertEquals("支付成功", text(HomeTest.root(done), R.id.success_recharge_msg));
        click(done, R.id.success_recharge_done);
        assertTrue(card.isFinishing());
        // Ends the controller's lifecycle so the activity is destroyed.
        c.pause().stop().destroy();
    }

    @Test
    public void carWithAnUnreadableExpiryDateIsListed() {
        HashMap<String, String> car = new HashMap<>();
        car.put("AdmitFlag", "1");
        car.put("ExpiryDate", "2030-01-01");
        // With admit flag 1 and this expiry date, the row shows the date after the validity
        // prefix; the from and to arrays are empty.
        CarInfoAdapter adapter = new CarInfoAdapter(app, new ArrayList<>(Collections.singletonList(car)),
                R.layout.item_car_info, new String[0], new int[0]);
        View row = adapter.getView(0, null, new ListView(app));
        assertEquals("有效期：2030-01-01", text(row, R.id.item_tv_lost_data));
    }

    @Test
    public void scanAsksForTheCameraAndDecodesAFrame() throws Exception {
        AccountMain main = login();
        waitFor(() -> main.findViewById(R.id.main_iv_scan) != null);
        click(main, R.id.main_iv_scan); // the wallets load first, then the camera permission is asked
        // The first round denies the camera, and the screen answers with an alert holding the
        // disabled-permission message.
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertEquals("该应用的相机权限被禁用，请在开启权限后重试",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The second click asks again; granting it starts the Scan screen.
        click(main, R.id.main_iv_scan);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        Intent opened = waitForStart(main);
        assertEquals(Scan.class.getName(), opened.getComponent().getClassName());
        Scan scan = launch(Scan.class, opened);

        // The Scan screen's private camera field is read by reflection to get the preview size and
        // to feed it frames.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the full preview size so each frame pixel maps to one matrix cell.
        BitMatrix code = new QRCodeWriter().encode("CARD-20230001", BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame holds width*height luma bytes followed by half as many interleaved chroma
        // bytes; a 640x480 preview, for example, gives 307200 plus 153600. Filling with 128 makes
        // the chroma neutral, and the loop then sets luma to 0 for dark modules and 255 for light
        // ones.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback as if the camera had delivered it; the decoded
        // text then appears in an alert.
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals("CARD-20230001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
