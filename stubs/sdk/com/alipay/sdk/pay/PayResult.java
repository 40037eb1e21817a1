// Stand-in for Alipay's PayResult (a helper of Alipay's demo, not part of the served Alipay SDK):
// reads the result map of PayTask.payV2. The app reads only resultStatus ("9000" = paid).
package com.alipay.sdk.pay;

import java.util.Map;

public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
