package com.velrorio.yicfjmmy;

import com.facebook.soloader.SoLoader;

/**
 * The host's part for Robolectric: Fresco's SoLoader cannot find native libraries on the JVM,
 * so it is put in test mode before the app's own MyApplication.onCreate runs unchanged.
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
