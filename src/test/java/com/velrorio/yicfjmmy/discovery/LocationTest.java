/*
 * Checks the start-up location path of the default main screen when no location fix arrives.
 * MainActivity must fall back to exactly one IP lookup and send users/locate with a non-empty
 * city, whose city and province the stub server stores on the user. It must then run around-place
 * searches for three given type codes and post exactly three preset datings with an address and a
 * future time. Every check counts only requests made after the screen starts, measured from counts
 * taken just before.
 */
package com.velrorio.yicfjmmy.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Location at start: the AMap SDK gets no fix on the host, so the main screen locates by IP,
 * reports the city with users/locate and turns each dating suggestion of the reply into a preset
 * dating at a place found around the user.
 */
public class LocationTest extends AppTestCase {

    @Test
    public void withoutAFixTheMainScreenLocatesByIpAndPresetsTheSuggestedDatings() {
        User me = register("定位用户", 0);
        // StubServer.sent returns every request of a path seen so far in the process, so these
        // counts are baselines; if two presets were already sent, the new ones sit at indices 2, 3
        // and 4.
        int ip = StubServer.sent("/v3/ip").size();
        int located = StubServer.sent("/users/locate").size();
        int searched = StubServer.sent("/v3/place/around").size();
        int preset = StubServer.sent("/dating/preset").size();

        start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Three new presets mean the whole chain from IP lookup to presets has run; runFor(500)
        // then leaves time for a fourth, which the final count check would catch.
        waitUntil(() -> StubServer.sent("/dating/preset").size() >= preset + 3);
        runFor(500);

        assertEquals(ip + 1, StubServer.sent("/v3/ip").size());
        // Index located is the first users/locate request sent after start, compared with the
        // record the stub server keeps for this user.
        Map<String, String> locate = StubServer.sent("/users/locate").get(located);
        JsonObject stored = StubServer.user(me.uid);
        assertFalse(locate.get("city").isEmpty());
        assertEquals(locate.get("city"), stored.get("city").getAsString());
        assertEquals(locate.get("province"), stored.get("province").getAsString());

        List<String> types = new ArrayList<>();
        // subList throws if fewer than three new searches were sent; their order is not checked,
        // only that the three type codes all appear.
        for (Map<String, String> search : StubServer.sent("/v3/place/around").subList(searched, searched + 3)) {
            types.add(search.get("types"));
        }
        assertTrue(types.containsAll(Arrays.asList("050000", "080600", "110000")));
        List<Map<String, String>> datings = StubServer.sent("/dating/preset").subList(preset, preset + 3);
        List<String> projects = new ArrayList<>();
        for (Map<String, String> dating : datings) {
            projects.add(dating.get("project"));
            assertFalse(dating.get("address").isEmpty());
            // dating_time is parsed as milliseconds and must lie after the current time.
            assertTrue(Long.parseLong(dating.get("dating_time")) > System.currentTimeMillis());
        }
        assertTrue(projects.containsAll(Arrays.asList("一起吃晚饭", "看电影", "公园散步")));
        // Exactly three presets: a duplicate sent during the extra runFor would fail here.
        assertEquals(preset + 3, StubServer.sent("/dating/preset").size());
    }
}
