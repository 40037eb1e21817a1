/*
 * Drives the flower shop reached from another user's profile and checks both what the stub server
 * received and what the app shows afterwards. The shop helper clicks send_flower on a profile,
 * waits out the shop's spinner and returns the list. It hands the shop activity back through a
 * one-element array, because the return value is already the list. handsel and the inline steps in
 * the first test go through the same two clicks: the row's handsel button opens a buy dialog, and
 * that dialog's own handsel view confirms the purchase. The first test sends with enough beans and
 * follows the result into my flower records. The second sends with too few beans and follows the
 * recharge dialog to MyBeansCoinActivity.
 */
package com.velrorio.yicfjmmy.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.FlowerShopActivity;
import com.velrorio.yicfjmmy.activity.MyBeansCoinActivity;
import com.velrorio.yicfjmmy.activity.MyFlowersActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.fragment.ReceiveFlowersRecordFragment;
import com.velrorio.yicfjmmy.fragment.SendFlowersRecordFragment;
import com.velrorio.yicfjmmy.manager.AppManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Flowers: the shop from a profile, sending with and without enough beans, and my flower
 * records (received and sent).
 */
public class FlowersTest extends SocialScreens {

    /**
     * Reads the balance from the stub server's record of the user, not from the app, so a drop
     * here shows the charge was applied at the server.
     */
    private static int beans(int uid) {
        return StubServer.user(uid).get("beansCoinNum").getAsInt();
    }

    /** The shop for the user, from his profile, with its flowers listed. */
    private static RecyclerView shop(int uid, FlowerShopActivity[] out) {
        // profile and next come from the base classes; next asserts that the click started a
        // FlowerShopActivity and returns it.
        ProfileActivity profile = profile(uid);
        profile.findViewById(R.id.send_flower).performClick();
        FlowerShopActivity shop = next(profile, FlowerShopActivity.class);
        out[0] = shop;
        RecyclerView list = shop.findViewById(R.id.recyclerview);
        // The shop's spinner has the id progress_bar, not the progressBar that loaded() waits on,
        // so the wait is written out here; runFor(300) then lets the rows bind.
        waitUntil(() -> shop.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        runFor(300);
        return list;
    }

    /** Picks the flower of the row and confirms it in the buy dialog. */
    private static void handsel(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.handsel).performClick();
        // getLatestDialog returns the dialog shown last, so this read must come straight after the
        // click that opens the buy dialog.
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        buy.findViewById(R.id.handsel).performClick();
    }

    private static RecyclerView records(MyFlowersActivity screen, Class<? extends Fragment> type) {
        // Searches the fragments attached to the screen for the first one of the class and waits
        // for its list to load; if none matches, the AssertionError names the class.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return loaded(f.getView());
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void sendingAFlowerWithEnoughBeansLowersTheBalanceAndShowsInMyRecords() {
        login("13800000001", "123456");
        // Taken before the shop opens, so the later assertion can check for an exact drop of 10.
        int before = beans(10001);
        FlowerShopActivity[] shop = new FlowerShopActivity[1];
        RecyclerView list = shop(10002, shop);
        assertEquals(Arrays.asList("向日葵", "玫瑰", "百合", "郁金香"), column(list, R.id.flower_name));

        // The request log keeps requests from earlier steps, so get(sends) below picks the first
        // /flower/send made after this point.
        int sends = StubServer.sent("/flower/send").size();
        row(list, 1).findViewById(R.id.handsel).performClick();
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView price = buy.findViewById(R.id.flower_price);
        assertEquals(View.VISIBLE, price.getVisibility());
        // The dialog's price is the format string filled with 10, the same amount the balance
        // assertions below expect to be taken off.
        assertEquals(String.format(shop[0].getString(R.string.flower_price_format), 10), price.getText().toString());
        buy.findViewById(R.id.handsel).performClick();
        // The send finishes asynchronously, so the server log and balances are read only once the
        // success toast is up.
        waitUntil(() -> shop[0].getString(R.string.send_flower_success).equals(lastToast()));

        Map<String, String> sent = StubServer.sent("/flower/send").get(sends);
        assertEquals("10002", sent.get("uid"));
        // The flower on row 1 of the list goes out with fid 1.
        assertEquals("1", sent.get("fid"));
        assertEquals(before - 10, beans(10001));
        // The cached client user must drop by the same 10 as the server record; a screen reading
        // the cache would otherwise show the old balance.
        assertEquals(before - 10, AppManager.getClientUser().beansCoinNum);

        MyFlowersActivity mine = open(personalTab("13800000001"), R.id.flower_lay, MyFlowersActivity.class);
        RecyclerView given = records(mine, SendFlowersRecordFragment.class);
        // Index 0 of the sent records is expected to be the flower sent just above.
        assertEquals("送出了玫瑰", column(given, R.id.flower_name).get(0));
        assertEquals("送给：王芳", column(given, R.id.send_to_user).get(0));
        List<String> senders = column(records(mine, ReceiveFlowersRecordFragment.class), R.id.nickname);
        System.out.println("  received from: " + senders);
        // containsAll is used because the received list may hold other senders and its order is
        // not checked.
        assertTrue(senders.containsAll(Arrays.asList("王芳", "赵丽", "陈静")));
    }

    @Test
    public void withoutEnoughBeansTheRechargeDialogShows() {
        login("13800000007", "123456");
        int before = beans(10007);
        // The test rests on this seed balance being under 30.
        assertTrue(before < 30);
        FlowerShopActivity[] shop = new FlowerShopActivity[1];
        RecyclerView list = shop(10001, shop);
        int sends = StubServer.sent("/flower/send").size();
        handsel(list, 3);
        // The condition checks both that the latest dialog is an AlertDialog and that it is
        // showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Exactly one more send request means the app still asked the server, and the refusal came
        // from the server's answer.
        assertEquals(sends + 1, StubServer.sent("/flower/send").size());

        AlertDialog recharge = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shop[0].getString(R.string.no_beans_coin_recharge_tips),
                ((TextView) recharge.findViewById(android.R.id.message)).getText().toString());
        // The failed send leaves the server balance exactly as it was.
        assertEquals(before, beans(10007));
        recharge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        // next asserts that the positive button started MyBeansCoinActivity.
        next(shop[0], MyBeansCoinActivity.class);
    }
}
