package com.velrorio.yicfjmmy;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: the JVM has no secondary dex files, so MultiDex.install has nothing to do. */
@Implements(className = "android.support.multidex.MultiDex")
public class ShadowMultiDex {

    @Implementation
    protected static void install(Context context) {
    }
}
