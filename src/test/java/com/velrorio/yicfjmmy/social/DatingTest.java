/*
 * Covers the dating flow from both ends: the apply screen reached from a profile, and the
 * my-datings screen where received and sent applies are listed and answered. Pickers, dialogs and
 * the location chooser are driven by hand, and the results are checked against what the stub
 * server received. applyFromProfile finds a woman in 10001's city before opening the apply screen;
 * applyAs sends applies through the app's own request as another account, so the receiver tests
 * start from pending applies. Each theme name gets a System.nanoTime suffix so that rows left in
 * the shared server by earlier runs cannot match.
 */
package com.velrorio.yicfjmmy.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.DatingApplyActivity;
import com.velrorio.yicfjmmy.activity.DatingDetailedActivity;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MyDatingActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.activity.ShareLocationActivity;
import com.velrorio.yicfjmmy.fragment.ReceiveDatingApplyFragment;
import com.velrorio.yicfjmmy.fragment.SendDatingApplyFragment;
import com.velrorio.yicfjmmy.model.AMapPoi;
import com.velrorio.yicfjmmy.model.DatingApply;
import com.velrorio.yicfjmmy.net.AddDatingApplyRequest;
import com.velrorio.yicfjmmy.utils.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Map;

import stubserver.StubServer;

/**
 * Dating: an apply from a profile (theme, start time, duration, place, message), and my datings
 * (received and sent) where the receiver agrees or refuses a pending one.
 */
public class DatingTest extends SocialScreens {

    /**
     * 10001 (a man) applies to a woman of his city, from her profile. His city is where his main
     * screen last located him.
     */
    private static DatingApplyActivity applyFromProfile() {
        // uid stays 0 if no candidate shares 10001's stored city.
        login("13800000001", "123456");
        int uid = 0;
        for (int woman : new int[]{10002, 10006, 10004, 10007}) {
            // The uid == 0 guard keeps the first match; if 10006 and 10004 both matched, 10006
            // would be used.
            if (uid == 0 && StubServer.user(woman).get("city").equals(StubServer.user(10001).get("city"))) {
                uid = woman;
            }
        }
        ProfileActivity profile = profile(uid);
        View dating = profile.findViewById(R.id.dating);
        assertEquals(View.VISIBLE, dating.getVisibility());
        dating.performClick();
        return next(profile, DatingApplyActivity.class);
    }

    @Test
    public void aDatingApplyFromAProfileSendsThemeTimeDurationPlaceAndMessage() {
        DatingApplyActivity apply = applyFromProfile();
        // The target is read back from the apply screen's own intent.
        int uid = apply.getIntent().getIntExtra("user_id", 0);

        apply.findViewById(R.id.dating_project_lay).performClick();
        AlertDialog themes = listDialog();
        // The item text is read before choosing, because that text is then shown on the screen and
        // sent as the project.
        String theme = items(themes).get(2);
        choose(themes, 2);
        assertEquals(theme, text(apply, R.id.dating_project));

        // The third day of the wheel at 10:00.
        apply.findViewById(R.id.start_time_lay).performClick();
        AlertDialog wheel = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker day = wheel.findViewById(R.id.date_picker);
        NumberPicker slot = wheel.findViewById(R.id.time_picker);
        // NumberPicker.setValue does not notify listeners, so the activity's handler is called by
        // hand with old value 0 and new value 2.
        day.setValue(2);
        apply.onValueChange(day, 0, 2);
        slot.setValue(20);
        // The displayed labels are kept so the sent timestamp can be formatted back and compared
        // in the same form.
        String dayShown = day.getDisplayedValues()[2];
        String slotShown = slot.getDisplayedValues()[20];
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        apply.findViewById(R.id.time_length_lay).performClick();
        AlertDialog lengths = listDialog();
        // The third duration, at index 2, is sent as "3".
        String length = items(lengths).get(2);
        choose(lengths, 2);
        assertEquals(length, text(apply, R.id.time_length));

        apply.findViewById(R.id.address_lay).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals(ShareLocationActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The location chooser is started by hand from the intent the apply screen sent for a
        // result.
        ShareLocationActivity share = start(ShareLocationActivity.class, pick.intent);
        ListView pois = share.findViewById(R.id.poi_list);
        // The host cannot locate, and the AMap client, whose state outlives the application of one
        // test, does not answer after the first test: the answer of a phone without a fix is
        // given here, after which the screen takes its IP location.
        AMapLocation noFix = new AMapLocation("");
        noFix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        share.onLocationChanged(noFix);
        waitUntil(() -> pois.getAdapter().getCount() > 0);
        // The second place is chosen; its name and location are what the apply must carry.
        AMapPoi poi = (AMapPoi) pois.getAdapter().getItem(1);
        pois.performItemClick(null, 1, 1);
        assertTrue(share.isFinishing());
        shadowOf(apply).receiveResult(pick.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertEquals(poi.name, text(apply, R.id.address));

        ((TextView) apply.findViewById(R.id.leave_message)).setText("周末一起吧");
        int applies = StubServer.sent("/dating/add").size();
        int unread = StubServer.user(uid).get("datingUnreadNum").getAsInt();
        apply.findViewById(R.id.dating_apply).performClick();
        // A successful apply closes the screen, which marks that the request has finished.
        waitUntil(apply::isFinishing);

        assertEquals(apply.getString(R.string.dating_apply_success), lastToast());
        Map<String, String> sent = StubServer.sent("/dating/add").get(applies);
        System.out.println("  dating/add: " + sent);
        assertEquals(String.valueOf(uid), sent.get("uid"));
        assertEquals(theme, sent.get("project"));
        assertEquals("3", sent.get("time_length"));
        assertEquals(poi.name, sent.get("address"));
        assertEquals("周末一起吧", sent.get("leave_message"));
        // The place's location is "longitude,latitude": index 0 is compared with longitude and
        // index 1 with latitude.
        String[] lngLat = poi.location.split(",");
        assertEquals(Double.parseDouble(lngLat[0]), Double.parseDouble(sent.get("longitude")), 1e-6);
        assertEquals(Double.parseDouble(lngLat[1]), Double.parseDouble(sent.get("latitude")), 1e-6);
        // dating_time is sent as epoch milliseconds.
        Date at = new Date(Long.parseLong(sent.get("dating_time")));
        assertEquals(dayShown, DateUtil.formatDateByFormat(at, DateUtil.CHINA_MONTH_DAY_PATTERN));
        assertEquals(slotShown, DateUtil.formatDateByFormat(at, DateUtil.TIMESTAMP_HOUR_MINUTE));
        // The receiver's unread dating count on the server goes up by one.
        assertEquals(unread + 1, StubServer.user(uid).get("datingUnreadNum").getAsInt());
    }

    @Test
    public void anApplyWithoutAPlaceGetsTheTipAndIsNotSent() {
        DatingApplyActivity apply = applyFromProfile();
        int applies = StubServer.sent("/dating/add").size();
        apply.findViewById(R.id.dating_apply).performClick();
        // A fixed wait, because the expected outcome is that nothing is sent.
        runFor(500);
        assertEquals(apply.getString(R.string.dating_location_sel_tips), lastToast());
        assertEquals(applies, StubServer.sent("/dating/add").size());
        assertFalse(apply.isFinishing());
    }

    /** The account applies to the user for a dating tomorrow, through the app's request. */
    private static void applyAs(String phone, int uid, String project) {
        login(phone, "123456");
        boolean[] done = new boolean[1];
        new AddDatingApplyRequest() {
            @Override
            public void onPostExecute(Integer result) {
                done[0] = true;
            }
        }.request(uid, "", project, System.currentTimeMillis() + 86400000L, 2, "莲花山公园", 114.0596, 22.5553);
        waitUntil(() -> done[0]);
    }

    /**
     * Returns the list of the first fragment of the given type, and fails the test if the screen
     * holds none.
     */
    private static <T extends Fragment> RecyclerView listOf(MyDatingActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return loaded(f.getView());
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static MyDatingActivity myDating(String phone) {
        return open(personalTab(phone), R.id.my_dating_lay, MyDatingActivity.class);
    }

    /** The status text of the row whose theme is the project. */
    private static String status(RecyclerView list, String project) {
        // Row texts carry a fixed prefix before the project, so the lookup adds it. A missing
        // project fails the assertion instead of reading row -1.
        int i = column(list, R.id.dating_project).indexOf("约会主题：" + project);
        assertTrue(project + " listed", i >= 0);
        return ((TextView) row(list, i).findViewById(R.id.status)).getText().toString();
    }

    private static DatingDetailedActivity detail(MyDatingActivity screen, RecyclerView list, String project) {
        // Unlike status, this does not check the index, so a missing project gives position -1.
        row(list, column(list, R.id.dating_project).indexOf("约会主题：" + project)).performClick();
        return next(screen, DatingDetailedActivity.class);
    }

    @Test
    public void theReceiverAgreesOrRefusesAndBothSidesSeeTheNewStatus() {
        // The nanoTime suffixes keep these themes distinct from rows left by earlier runs.
        String walk = "散步" + System.nanoTime(), sing = "唱歌" + System.nanoTime();
        applyAs("13800000002", 10001, walk);
        applyAs("13800000006", 10001, sing);

        MainActivity main = personalTab("13800000001");
        // The dating count badge shows once the two applies have arrived.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dating_num).getVisibility());
        MyDatingActivity mine = open(main, R.id.my_dating_lay, MyDatingActivity.class);
        RecyclerView received = listOf(mine, ReceiveDatingApplyFragment.class);
        assertEquals("等待我确认", status(received, walk));
        assertEquals("等待我确认", status(received, sing));

        int updates = StubServer.sent("/dating/status_up").size();
        DatingDetailedActivity detail = detail(mine, received, walk);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.waiting_response_lay).getVisibility());
        // The status text changes on the screen at once; the request itself is confirmed later by
        // the status update count.
        detail.findViewById(R.id.agree).performClick();
        assertEquals("已同意", text(detail, R.id.dating_status));
        assertEquals(View.GONE, detail.findViewById(R.id.waiting_response_lay).getVisibility());
        detail.finish();

        detail = detail(mine, received, sing);
        detail.findViewById(R.id.refuse).performClick();
        assertEquals("已拒绝", text(detail, R.id.dating_status));
        detail.finish();

        // The status updates follow the click order: "1" for agree first, then "2" for refuse.
        waitUntil(() -> StubServer.sent("/dating/status_up").size() >= updates + 2);
        assertEquals("1", StubServer.sent("/dating/status_up").get(updates).get("status"));
        assertEquals("2", StubServer.sent("/dating/status_up").get(updates + 1).get("status"));
        // A short wait lets the received list show the new statuses.
        runFor(300);
        assertEquals("已同意", status(received, walk));
        assertEquals("已拒绝", status(received, sing));

        // The receiver's list as the server now gives it, and each sender's sent list.
        assertEquals("已同意", status(listOf(myDating("13800000001"), ReceiveDatingApplyFragment.class), walk));
        assertEquals("对方已同意", status(listOf(myDating("13800000002"), SendDatingApplyFragment.class), walk));
        assertEquals("对方已拒绝", status(listOf(myDating("13800000006"), SendDatingApplyFragment.class), sing));
    }

    @Test
    public void theSenderCannotAnswerHisOwnPendingApply() {
        String run = "跑步" + System.nanoTime();
        applyAs("13800000002", 10001, run);
        MyDatingActivity mine = myDating("13800000002");
        RecyclerView sent = listOf(mine, SendDatingApplyFragment.class);
        assertEquals("等待对方确认", status(sent, run));
        DatingDetailedActivity detail = detail(mine, sent, run);
        // The sender gets no answer buttons on his own pending apply.
        assertEquals(View.GONE, detail.findViewById(R.id.waiting_response_lay).getVisibility());
        assertEquals("等待对方确认", text(detail, R.id.dating_status));

        // opened by id, as a chat's dating message opens it: a tap before the apply came does nothing
        DatingApply apply = (DatingApply) detail.getIntent().getSerializableExtra("dating_apply");
        // Only created, not started or resumed; the apply is then loaded by its id alone.
        DatingDetailedActivity byId = Robolectric.buildActivity(DatingDetailedActivity.class, new Intent()
                .putExtra("dating_apply_id", apply.id).putExtra("type", "send")).create().get();
        byId.findViewById(R.id.user_info_lay).performClick();
        waitUntil(() -> "等待对方确认".equals(text(byId, R.id.dating_status)));
        // Once the status has loaded, the same tap opens the profile of the apply's uid.
        byId.findViewById(R.id.user_info_lay).performClick();
        assertEquals(apply.uid, shadowOf(byId).getNextStartedActivity().getIntExtra("user_id", 0));
    }
}
