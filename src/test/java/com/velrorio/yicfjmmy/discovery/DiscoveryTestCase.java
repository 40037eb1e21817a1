package com.velrorio.yicfjmmy.discovery;

import com.velrorio.yicfjmmy.AppTestCase;

/**
 * The discovery tests open main screens, which locate the user at start; the AMap client reports
 * its missing fix on every start (see ShadowNoFixAMapLocationClient, named in
 * robolectric.properties so that every test shares one sandbox).
 */
public abstract class DiscoveryTestCase extends AppTestCase {
}
