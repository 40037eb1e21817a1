/*
 * Checks buying a membership from personal tab 3 against the stub server, with the Alipay result
 * chosen through the static AlipayPays.answer. open sets the main field and waits for three
 * prices. buy taps the first plan, makes the first pay choice and returns the fields of the order
 * the stub recorded. The @After method resets the answer after each test, since a static value
 * would otherwise carry into the next test.
 */
package com.velrorio.yicfjmmy.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MemberCenterActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubserver.StubServer;

/** Member center from the personal tab: prices, pay channel, order, payment, status query. */
public class MemberCenterTest extends AppTestCase {

    /**
     * Set by open and read afterwards to check the vip tag on the main screen.
     */
    private MainActivity main;

    private MemberCenterActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 3);
        main = start(MainActivity.class, intent);
        runFor(300);
        main.findViewById(R.id.vip_center_lay).performClick();
        MemberCenterActivity center = next(main, MemberCenterActivity.class);
        ListView prices = center.findViewById(R.id.member_price_list);
        // Waiting for three rows ensures the prices have loaded before the third row's price is
        // checked.
        waitUntil(() -> prices.getAdapter().getCount() == 3);
        assertTrue(texts(prices.getAdapter().getView(2, null, prices)).contains("￥228"));
        return center;
    }

    /** Buys the first plan with Alipay; returns the order the server created. */
    private Map<String, String> buy(MemberCenterActivity center) {
        int orders = StubServer.sent("/member/order/create").size();
        ListView prices = center.findViewById(R.id.member_price_list);
        prices.getAdapter().getView(0, null, prices).findViewById(R.id.price_btn).performClick();
        pick(0);
        waitUntil(() -> StubServer.sent("/member/order/create").size() == orders + 1);
        // Indexing by the earlier count picks the order this click created, even if the stub
        // already holds orders from earlier tests.
        return StubServer.sent("/member/order/create").get(orders);
    }

    @Test
    public void anAlipayPaymentThatEndsUnpaidLeavesTheUserANonMember() {
        User user = register("会员测试", 1);
        MemberCenterActivity center = open();
        assertTrue(texts(center.getWindow().getDecorView()).contains(center.getString(R.string.no_member_tips)));
        int queries = StubServer.sent("/member/order/alipay/query").size();

        Map<String, String> order = buy(center);
        assertEquals("1", order.get("mid"));
        assertEquals("alipay", order.get("platform"));
        waitUntil(() -> center.getString(R.string.pay_failure).equals(lastToast()));
        // The extra time lets any late status query show up before the count is compared.
        runFor(500);

        // With the payment ending unpaid, no Alipay status query is sent, and the membership stays
        // off on the phone, on the server and on the main screen.
        assertEquals(queries, StubServer.sent("/member/order/alipay/query").size());
        assertFalse(AppManager.getClientUser().isMember);
        assertFalse(StubServer.user(user.uid).get("isMember").getAsBoolean());
        assertEquals(View.GONE, main.findViewById(R.id.vip_tag).getVisibility());
    }

    @After
    public void standInAlipay() {
        // Runs after each test, so the next test starts with the STAND_IN answer whatever the last
        // one set.
        AlipayPays.answer = AlipayPays.Answer.STAND_IN;
    }

    @Test
    public void aPaymentTheServerConfirmsMakesTheUserAMember() {
        User user = register("会员测试", 1);
        MemberCenterActivity center = open();

        // Alipay reports paid but the server never got the money: the query says unpaid (4 tries).
        AlipayPays.answer = AlipayPays.Answer.PAID_NOT_SETTLED;
        int queries = StubServer.sent("/member/order/alipay/query").size();
        buy(center);
        waitUntil(() -> "订单未支付".equals(lastToast()));
        assertEquals(queries + 4, StubServer.sent("/member/order/alipay/query").size());
        assertFalse(AppManager.getClientUser().isMember);
        assertEquals(View.GONE, main.findViewById(R.id.vip_tag).getVisibility());

        AlipayPays.answer = AlipayPays.Answer.PAID;
        buy(center);
        // Membership here also requires a deadline later than now, and both the center and the
        // main screen must then show the vip tag.
        waitUntil(() -> AppManager.getClientUser().isMember);
        assertTrue(StubServer.user(user.uid).get("isMember").getAsBoolean());
        assertTrue(AppManager.getClientUser().deadline > System.currentTimeMillis());
        assertEquals(View.VISIBLE, center.findViewById(R.id.vip_tag).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip_tag).getVisibility());
    }
}
