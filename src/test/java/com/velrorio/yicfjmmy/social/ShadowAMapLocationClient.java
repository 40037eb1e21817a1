package com.velrorio.yicfjmmy.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the AMap location client. The host has no location service, and the SDK's
 * process-wide state outlives Robolectric's application of one test, so from the second test on
 * a started client never answers. Here a start answers at once with "no fix", as the SDK does on
 * a device that cannot locate; the app then falls back to its IP location.
 */
@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {

    private AMapLocationListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener l) {
        listener = l;
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
    }

    @Implementation
    protected void startLocation() {
        final AMapLocationListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            AMapLocation noFix = new AMapLocation("");
            noFix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            if (l != null) {
                l.onLocationChanged(noFix);
            }
        });
    }

    @Implementation
    protected void stopLocation() {
    }

    @Implementation
    protected void onDestroy() {
    }
}
