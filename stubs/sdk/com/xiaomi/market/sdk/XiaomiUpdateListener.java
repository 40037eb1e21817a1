// Stand-in for the Xiaomi market update SDK (not served by any registry): the update check result
// (status 0 means a new version).
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
