/*
 * Runs a camera preview on a SurfaceView and tries to read a QR code from each frame. The camera
 * is opened in onResume and released in onPause, while the surface comes and goes through the
 * holder callbacks. Either can come first, so each side checks the other (hasSurface, or a
 * non-null camera) and startPreview runs once both are ready. The first decoded frame sets decoded
 * and shows a dialog whose button closes the screen.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

import java.io.IOException;

/**
 * 扫一扫：相机预览帧(NV21)交给 zxing 识别二维码，识别到后弹窗显示内容
 */
public class Scan extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder holder;
    private boolean hasSurface = false;
    /**
     * Only ever set to true, so after the first hit every later frame is skipped even though the
     * preview keeps running.
     */
    private boolean decoded = false;
    /**
     * Read from the camera parameters in onResume and passed to the luminance source so it knows
     * the frame's layout.
     */
    private int previewWidth, previewHeight;

    private void startPreview() {
        try {
            // If attaching the surface fails, the error is only logged and the steps below still
            // run.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            ApiService.log(e.toString());
        }
        // Rotates the displayed preview by 90 degrees. Frames passed to onPreviewFrame are not
        // rotated, so decoding uses the preview's own width and height.
        camera.setDisplayOrientation(90);
        camera.startPreview();
    }

    private void showResult(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("扫描结果");
        alert.setMessage(text);
        // Not cancelable, so the only way out of the dialog is 确定, which finishes the activity.
        alert.setCancelable(false);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.create().show();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoded) {
            return;
        }
        // The window is the whole frame from (0,0), and false means no horizontal flip. Only the
        // luminance plane at the start of the NV21 data is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            decoded = true;
            showResult(result.getText());
        } catch (ReaderException e) {
            // 本帧没有可识别的二维码，等下一帧
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);
        new ApiService(this).setTitleText("扫一扫");
        holder = ((SurfaceView) findViewById(R.id.scan_surface)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // 没有后置摄像头时为 null
        if (camera == null) {
            return;
        }
        // The preview size is stored before the callback is set and before the preview starts, so
        // onPreviewFrame never reads zero sizes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated starts the preview once it is.
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame arrives for a
            // released camera. camera is then set to null so surfaceCreated does not use it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Recorded so that onResume knows it may start the preview right away.
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
