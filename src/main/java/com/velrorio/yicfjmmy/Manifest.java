/*
 * Holds two constant permission-name strings scoped to this app's package.
 */
package com.velrorio.yicfjmmy;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.velrorio.yicfjmmy.permission.MIPUSH_RECEIVE";
        public static final String yicfjmmy = "getui.permission.GetuiService.com.velrorio.yicfjmmy";
    }
}
