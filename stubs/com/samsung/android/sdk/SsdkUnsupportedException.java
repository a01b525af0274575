// Stand-in for the Samsung SDK's exception: the SDK reports itself unsupported, with the reason as its type.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
