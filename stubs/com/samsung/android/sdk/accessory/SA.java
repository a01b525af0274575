// Stand-in for the Samsung Accessory SDK's entry point: it runs on Samsung phones only.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public static final int VENDOR_NOT_SUPPORTED = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException("not a Samsung phone: " + Build.MANUFACTURER, VENDOR_NOT_SUPPORTED);
        }
    }
}
