/*
 * Turns a string into a square QR code bitmap. The constructor fixes the requested side at 240 dp
 * converted to pixels. encodeAsBitmap gets a bit matrix of that size from ZXing and copies it
 * pixel by pixel into an ARGB bitmap.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmenix.utility.ApiService;

import java.util.HashMap;
import java.util.Map;

//生成二维码图片（白底黑码）
public class QRCodeEncoder {
    private String contents;
    private int size;

    public QRCodeEncoder(Context context, String contents) {
        this.contents = contents;
        size = ApiService.dip2px(context, 240);
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Uses a quiet zone of one module instead of ZXing's default four, so the code fills more
        // of the bitmap.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        // The width and height are read back from the matrix rather than taken from size, because
        // the writer can return a larger matrix when the code needs more modules.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row at y * width + x, the layout createBitmap expects
                // with a stride equal to the width.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
