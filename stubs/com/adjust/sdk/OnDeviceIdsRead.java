// Stand-in for the Adjust SDK's OnDeviceIdsRead (ad service).
package com.adjust.sdk;

public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
