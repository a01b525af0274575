// Stand-in for the Samsung Accessory SDK's authentication token; the stand-in framework authenticates no one.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
