// Stand-in for the UnionPay payment plugin (not served by any registry; payment is not rebuilt). It
// cannot pay: startPay opens nothing and answers that the payment plugin is missing, so no payment
// ever happens and no "pay_result" comes back.
package com.unionpay;

import android.content.Context;

public class UPPayAssistEx {
    private static final int PLUGIN_NOT_FOUND = -1;

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        return PLUGIN_NOT_FOUND;
    }
}
