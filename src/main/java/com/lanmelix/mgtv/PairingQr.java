package com.lanmelix.mgtv;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.nayuki.qrcodegen.QrCode;

/** QR codes for the links a phone scans from the TV. */
final class PairingQr {
    /** Pixels per module and the quiet zone in modules on each side. */
    private static final int SCALE = 8, QUIET = 4;

    private PairingQr() {}

    /**
     * Black modules on white with a 4-module quiet zone, 8 px each: a 29-module code is
     * (29 + 8) × 8 = 296 px square. Text too long for any QR version throws
     * QrCode's unchecked DataTooLongException.
     */
    static Bitmap bitmap(String text) {
        QrCode code = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
        int size = (code.size + QUIET * 2) * SCALE;
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < code.size; y++) {
            for (int x = 0; x < code.size; x++) {
                if (!code.getModule(x, y)) continue;
                int left = (x + QUIET) * SCALE, top = (y + QUIET) * SCALE;
                for (int row = top; row < top + SCALE; row++)
                    java.util.Arrays.fill(pixels, row * size + left, row * size + left + SCALE, Color.BLACK);
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
