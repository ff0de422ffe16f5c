package com.draratro.playnow.android.billing;

import android.util.Base64;

/**
 * Base64 text of the bytes written to the debug log, one line each.
 */
final class Base64Encoder {
    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
