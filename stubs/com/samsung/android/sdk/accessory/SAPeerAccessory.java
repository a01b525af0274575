// Stand-in for the Samsung Accessory SDK's description of a watch.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String productId;

    SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
