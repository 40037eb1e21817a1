// Stand-in for the Xiaomi market update SDK (not served by any registry): details of a new version.
package com.xiaomi.market.sdk;

public class UpdateResponse {
    public String updateLog;
}
