package com.velrorio.yicfjmmy.discovery;

import com.velrorio.yicfjmmy.AppTestCase;

import org.robolectric.annotation.Config;

/**
 * The discovery tests open main screens, which locate the user at start; the AMap client reports
 * its missing fix on every start (see ShadowNoFixAMapLocationClient).
 */
@Config(shadows = ShadowNoFixAMapLocationClient.class)
public abstract class DiscoveryTestCase extends AppTestCase {
}
