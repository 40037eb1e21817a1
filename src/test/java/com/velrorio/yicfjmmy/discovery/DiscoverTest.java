/*
 * Registers two users, the first of whom uploads a picture through AddPictureRequest, then opens
 * the main screen's discover tab and checks its two pages against the stub server. On the picture
 * feed it checks the first request and what its photo and user-line clicks open; on the nearby
 * page it checks the first request and what a row click opens. The list helper looks for each
 * page's RecyclerView among the discover fragment's child fragments, so a page must already exist.
 * That is why the pager is moved before the nearby list is read.
 */
package com.velrorio.yicfjmmy.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.PhotoViewPagerActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.fragment.DiscoverFragment;
import com.velrorio.yicfjmmy.fragment.DiscoverNearbyFragment;
import com.velrorio.yicfjmmy.fragment.DiscoverPicturesFragment;
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.net.AddPictureRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The discover tab of the default main screen: the picture feed (discover/picture), whose photos
 * open the photo pager and whose user line opens the profile, and the nearby users.
 */
public class DiscoverTest extends AppTestCase {

    /**
     * Returns the RecyclerView of the first child fragment of the given class; it throws if no
     * such fragment exists yet, rather than returning null.
     */
    private static RecyclerView list(DiscoverFragment discover, Class<? extends Fragment> page) {
        for (Fragment f : discover.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(R.id.recyclerview);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    @Test
    public void thePictureFeedOpensPhotosAndProfilesAndTheNearbyPageListsUsers() {
        // the newest picture is of a user who has no city
        register("无城", 0);
        Picture upload = new Picture();
        upload.path = "seed/picture/nocity.jpg";
        upload.width = 600;
        upload.height = 800;
        // A one-element array lets the anonymous callback report completion to the wait below.
        boolean[] added = new boolean[1];
        new AddPictureRequest() {
            @Override
            public void onPostExecute(List<Picture> result) {
                added[0] = true;
            }
        }.request(Collections.singletonList(upload));
        waitUntil(() -> added[0]);
        // The second user is registered only after the upload has finished.
        register("发现男", 1);
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        // Clicking tab 1 and running for 200 ms lets the discover fragment attach before it is
        // looked up by the current tab tag.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        runFor(200);
        DiscoverFragment discover = (DiscoverFragment) main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());

        RecyclerView pictures = list(discover, DiscoverPicturesFragment.class);
        waitUntil(() -> pictures.getAdapter().getItemCount() > 0);
        // The feed must ask for page 1 with a page size of 40.
        assertEquals("1", lastSent("/discover/picture").get("pageNo"));
        assertEquals("40", lastSent("/discover/picture").get("pageSize"));
        RecyclerView.ViewHolder first = pictures.findViewHolderForAdapterPosition(0);
        String owner = ((TextView) first.itemView.findViewById(R.id.nickname)).getText().toString();

        first.itemView.findViewById(R.id.photo).performClick();
        Intent photos = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewPagerActivity.class.getName(), photos.getComponent().getClassName());
        // The first photo opens at position 0, with one URL for each loaded picture.
        assertEquals(0, photos.getIntExtra("position", -1));
        assertEquals(pictures.getAdapter().getItemCount(), photos.getStringArrayListExtra("picture_urls").size());
        start(PhotoViewPagerActivity.class, photos);

        // The user line must open a profile that shows the nickname read from the row.
        first.itemView.findViewById(R.id.user_info_lay).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        waitUntil(() -> texts(profile.getWindow().getDecorView()).contains(owner));

        // a row that showed a city, bound again to that picture, shows none
        TextView city = row(pictures, 1).findViewById(R.id.hometown_from);
        assertTrue(city.getText().length() > 0);
        // Position 0 holds the upload of the user with no city, so binding it into row 1's holder
        // must clear the city text from the earlier bind.
        pictures.getAdapter().bindViewHolder(pictures.findViewHolderForAdapterPosition(1), 0);
        assertEquals("", city.getText().toString());

        ViewPager pager = discover.getView().findViewById(R.id.viewpager);
        // Moving the pager creates the nearby page, so the list helper can then find it.
        pager.setCurrentItem(1);
        runFor(200);
        RecyclerView nearby = list(discover, DiscoverNearbyFragment.class);
        waitUntil(() -> nearby.getAdapter().getItemCount() > 0);
        // The nearby page must ask for page 1 with a page size of 20.
        assertEquals("1", lastSent("/users/nearby").get("pageNo"));
        assertEquals("20", lastSent("/users/nearby").get("pageSize"));
        RecyclerView.ViewHolder cell = nearby.findViewHolderForAdapterPosition(0);
        String name = ((TextView) cell.itemView.findViewById(R.id.nickname)).getText().toString();
        assertTrue(!name.isEmpty());
        cell.itemView.findViewById(R.id.root_lay).performClick();
        ProfileActivity nearProfile = next(main, ProfileActivity.class);
        waitUntil(() -> texts(nearProfile.getWindow().getDecorView()).contains(name));
    }
}
