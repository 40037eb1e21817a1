package com.velrorio.yicfjmmy.money;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.sdk.app.PayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * Test-only control of the Alipay stand-in (registered for all tests in robolectric.properties).
 * By default the stand-in answers as it does (unpaid). A test sets {@link #answer} to make the
 * user pay: {@link Answer#PAID} also marks the order paid on the stub server, as Alipay's notice
 * would; {@link Answer#PAID_NOT_SETTLED} says "paid" but the server never hears of it. Tests that
 * set it reset it to {@link Answer#STAND_IN}.
 */
@Implements(PayTask.class)
public class AlipayPays {

    enum Answer { STAND_IN, PAID_NOT_SETTLED, PAID }

    static volatile Answer answer = Answer.STAND_IN;

    @RealObject
    private PayTask real;

    @Implementation
    protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        if (answer == Answer.STAND_IN) {
            return reflector(PayTaskReflector.class, real).payV2(orderInfo, showPayLoading);
        }
        if (answer == Answer.PAID) {
            for (String kv : orderInfo.split("&")) {
                if (kv.startsWith("out_trade_no=")) {
                    StubServer.payOrder(kv.substring("out_trade_no=".length()));
                }
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        return result;
    }

    @ForType(PayTask.class)
    interface PayTaskReflector {
        @Direct
        Map<String, String> payV2(String orderInfo, boolean showPayLoading);
    }
}
