package com.velrorio.yicfjmmy.discovery;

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
 * The host's part: on the JVM the AMap location SDK finds no fix, but it tells its listener so only
 * in the first test of a process (its worker stays tied to that test's main looper, which
 * Robolectric replaces for the next test). This shadow gives every started client what the SDK
 * gives here: one location without a fix, on the main looper.
 */
@Implements(AMapLocationClient.class)
public class ShadowNoFixAMapLocationClient {

    private AMapLocationListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void startLocation() {
        final AMapLocationListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AMapLocation noFix = new AMapLocation("lbs");
                noFix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
                if (target != null) {
                    target.onLocationChanged(noFix);
                }
            }
        });
    }

    @Implementation
    protected void onDestroy() {
    }
}
