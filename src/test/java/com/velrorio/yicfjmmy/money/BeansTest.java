/*
 * Buys beans from the personal tab of MainActivity, opened on tab 3 through the current_tab extra.
 * buy() clicks a price row, picks the first pay channel and checks the order request for bid row +
 * 1 and platform alipay. With the default Alipay answer the payment fails, no status query is sent
 * and the balance stays 0. With Answer.PAID the order is marked paid on the stub server and the
 * shown and stored balances reach 330.
 */
package com.velrorio.yicfjmmy.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MyBeansCoinActivity;
import com.velrorio.yicfjmmy.model.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Beans from the personal tab: prices, pay channel, order, payment, status query, balance. */
public class BeansTest extends AppTestCase {

    /**
     * AlipayPays.answer is static and shared by every test in the process, so it is set back after
     * each test, even one that failed.
     */
    @After
    public void standInAlipay() {
        AlipayPays.answer = AlipayPays.Answer.STAND_IN;
    }

    /**
     * Measures the order count first and waits for exactly one more, e.g. row 1 must send bid "2".
     */
    private static void buy(MyBeansCoinActivity beans, int row) {
        int orders = StubServer.sent("/beans/order/create").size();
        ListView prices = beans.findViewById(R.id.beans_coin_price_list);
        prices.getAdapter().getView(row, null, prices).findViewById(R.id.price_btn).performClick();
        pick(0);
        waitUntil(() -> StubServer.sent("/beans/order/create").size() == orders + 1);
        assertEquals(String.valueOf(row + 1), StubServer.sent("/beans/order/create").get(orders).get("bid"));
        assertEquals("alipay", StubServer.sent("/beans/order/create").get(orders).get("platform"));
    }

    @Test
    public void theBalanceGrowsOnlyWhenTheOrderIsPaid() {
        User user = register("金币测试", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 3);
        MainActivity main = start(MainActivity.class, intent);
        runFor(300);
        main.findViewById(R.id.my_beans_coin_lay).performClick();
        MyBeansCoinActivity beans = next(main, MyBeansCoinActivity.class);
        ListView prices = beans.findViewById(R.id.beans_coin_price_list);
        // The price list must fill with four rows; row 1 shows the 30 extra beans.
        waitUntil(() -> prices.getAdapter().getCount() == 4);
        assertTrue(texts(prices.getAdapter().getView(1, null, prices)).contains("送30金币"));
        TextView balance = beans.findViewById(R.id.balance);
        assertEquals("0", balance.getText().toString());

        // the stand-in Alipay: the user cancels, nothing is queried, the balance stays
        int queries = StubServer.sent("/beans/order/alipay/query").size();
        // With Answer.STAND_IN the pay call does not report success, so the failure toast shows,
        // no query is sent and both balances stay 0.
        buy(beans, 0);
        waitUntil(() -> beans.getString(R.string.pay_failure).equals(lastToast()));
        runFor(500);
        assertEquals(queries, StubServer.sent("/beans/order/alipay/query").size());
        assertEquals("0", balance.getText().toString());
        assertEquals(0, StubServer.user(user.uid).get("beansCoinNum").getAsInt());

        // paid (set by the test): the status query brings the new balance, 300 + 30 given
        AlipayPays.answer = AlipayPays.Answer.PAID;
        // Row 1 with Answer.PAID: the order is paid on the stub server, and the balance becomes
        // 330, which is 300 plus 30 given.
        buy(beans, 1);
        waitUntil(() -> "330".equals(balance.getText().toString()));
        assertEquals(330, StubServer.user(user.uid).get("beansCoinNum").getAsInt());
    }
}
