/*
 * Walks the app download reward flow: a user opens the make money screen from personal tab 3 and
 * waits for five apps and three plans. Two apps are downloaded for a reward, a third that would
 * pass the daily cap is stopped, and the bill list then shows both rewards. Both helpers use the
 * screen field, which the test sets before calling either one. downloadPaid expects a reward
 * request and a DownloadService start, while download covers a tap that may start nothing.
 */
package com.velrorio.yicfjmmy.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MakeMoneyActivity;
import com.velrorio.yicfjmmy.activity.MakeMoneyBillActivity;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.service.DownloadService;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

/** Make money from the personal tab: VIP plans, app downloads that earn money, the bill list. */
public class MakeMoneyTest extends AppTestCase {

    private MakeMoneyActivity screen;

    /** Taps the download button of an app row; returns the DownloadService intent, if one started. */
    private Intent download(int row) {
        RecyclerView apps = screen.findViewById(R.id.recyclerview);
        row(apps, row).findViewById(R.id.download).performClick();
        runFor(300);
        return startedService(DownloadService.class);
    }

    /**
     * Taps a row that should earn a reward and waits until the stub has recorded exactly one more
     * app_download request, carrying appId. It then runs the started DownloadService on the test
     * thread, so the file already exists when this method returns.
     */
    private Intent downloadPaid(int row, String appId) throws Exception {
        int asked = StubServer.sent("/app_list/app_download").size();
        // This call comes before the click and its result is dropped, so the start that the wait
        // below finds follows the click.
        startedService(DownloadService.class);
        RecyclerView apps = screen.findViewById(R.id.recyclerview);
        row(apps, row).findViewById(R.id.download).performClick();
        waitUntil(() -> StubServer.sent("/app_list/app_download").size() == asked + 1);
        assertEquals(appId, StubServer.sent("/app_list/app_download").get(asked).get("id"));
        // A lambda cannot assign a local variable, so a one-element array carries the intent out
        // of the wait condition.
        Intent[] service = new Intent[1];
        waitUntil(() -> (service[0] = startedService(DownloadService.class)) != null);
        // handleIntent runs the service's work synchronously, so the download is complete before
        // the file is read.
        Robolectric.buildIntentService(DownloadService.class, service[0]).create().handleIntent();
        return service[0];
    }

    @Test
    public void downloadingAppsEarnsMoneyUpToTheDailyCap() throws Exception {
        User user = register("赚钱测试", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 3);
        MainActivity main = start(MainActivity.class, intent);
        runFor(300);
        main.findViewById(R.id.app_download_lay).performClick();
        screen = next(main, MakeMoneyActivity.class);
        RecyclerView apps = screen.findViewById(R.id.recyclerview);
        waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getItemCount() == 5);
        assertTrue(texts(row(apps, 0)).contains("天气通"));
        ListView plans = screen.findViewById(R.id.member_price_list);
        waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 3);
        assertTrue(texts(plans.getAdapter().getView(2, null, plans)).contains("￥298"));

        // two downloads earn their reward, and each file comes from the stub server
        downloadPaid(0, "1");
        // Rewards add up: 1.5 from the first app and 2.0 from the second give the 3.5 checked on
        // screen and on the server.
        assertEquals("+1.5元", lastToast());
        Intent service = downloadPaid(1, "2");
        TextView balance = screen.findViewById(R.id.balance);
        assertEquals(String.format(screen.getString(R.string.make_money_balance_format), 3.5), balance.getText().toString());
        assertEquals(3.5, StubServer.user(user.uid).get("makeMoneyBalance").getAsDouble(), 0.001);
        // The saved file name joins the app's name and its package with an underscore, as this
        // expected path shows.
        File apk = new File(FileAccessorUtils.getApkPathName(), "记账本_com.example.app2.apk");
        assertEquals("stub file seed/apk/2.apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals("http://images.example/seed/apk/2.apk", service.getStringExtra("apk_download_url"));

        // a third one would pass the non-member's daily cap (3.5 + 3 > 5): no request, join offer
        int asked = StubServer.sent("/app_list/app_download").size();
        // null means no DownloadService was started, and the unchanged request count shows the cap
        // is checked on the phone before any request is sent.
        assertEquals(null, download(3));
        assertEquals(asked, StubServer.sent("/app_list/app_download").size());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the offer switches the screen's pager to page 1.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());

        // the bill list shows both rewards
        shadowOf(screen).clickMenuItem(R.id.bill);
        MakeMoneyBillActivity bills = next(screen, MakeMoneyBillActivity.class);
        RecyclerView rows = bills.findViewById(R.id.recyclerview);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        List<String> shown = texts(row(rows, 0));
        shown.addAll(texts(row(rows, 1)));
        assertTrue(shown.toString(), shown.contains("下载天气通") && shown.contains("下载记账本"));
    }
}
