/*
 * Covers the sticker store, reached from style 1 personal tab 3 and from a chat. A non-member who
 * taps the member-only featured pack is sent to the member center, and nothing is added. From a
 * chat, packs 4 and 5 are added from the all page and the detail screen and stored locally with
 * their stickers. The my page then lists the stored packs, and removing pack 4 deletes it. list
 * and loaded find a store page's RecyclerView by fragment class, and indexOf finds a row by its
 * shown text.
 */
package com.velrorio.yicfjmmy.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.activity.MemberCenterActivity;
import com.velrorio.yicfjmmy.activity.StickerPackDetailActivity;
import com.velrorio.yicfjmmy.activity.StickerStoreActivity;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerSqlManager;
import com.velrorio.yicfjmmy.fragment.StickerListAllFragment;
import com.velrorio.yicfjmmy.fragment.StickerListFeaturedFragment;
import com.velrorio.yicfjmmy.fragment.StickerListMyFragment;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The sticker store, reached from the style 1 personal tab and from a chat. */
public class StickersTest extends AppTestCase {

    /**
     * Searches the store's attached fragments for one of the given class and returns its list, or
     * throws AssertionError when no such fragment is attached.
     */
    private static RecyclerView list(StickerStoreActivity store, Class<? extends Fragment> page) {
        for (Fragment f : store.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(R.id.recyclerview);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Waits until the page's list shows exactly count rows. A missing page (AssertionError) or a
     * missing view or adapter (NullPointerException) counts as not loaded yet rather than failing
     * the wait.
     */
    private static RecyclerView loaded(StickerStoreActivity store, Class<? extends Fragment> page, int count) {
        waitUntil(() -> {
            try {
                return list(store, page).getAdapter().getItemCount() == count;
            } catch (AssertionError | NullPointerException e) {
                return false;
            }
        });
        return list(store, page);
    }

    @Test
    public void packsAreAddedFromTheStoreAndItsDetailShownInChatAndRemoved() {
        register("表情测试", 1);
        Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 3);
        MainActivity main = start(MainActivity.class, home);
        runFor(300);
        main.findViewById(R.id.sticker_center_lay).performClick();
        StickerStoreActivity store = next(main, StickerStoreActivity.class);

        // featured packs; the member-only one asks a non-member to join instead of downloading
        RecyclerView featured = loaded(store, StickerListFeaturedFragment.class, 3);
        assertTrue(texts(row(featured, 2)).contains("会员专享"));
        int adds = StubServer.sent("/sticker_packs/add").size();
        row(featured, 2).findViewById(R.id.download).performClick();
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(store.getString(R.string.no_member_download_tips),
                ((TextView) join.findViewById(android.R.id.message)).getText().toString());
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        next(store, MemberCenterActivity.class);
        assertEquals(adds, StubServer.sent("/sticker_packs/add").size());
        // Pack 3 must not be in the local database either.
        assertFalse(StickerPacksSqlManager.findStickerPacksIsExist(3));

        // from a chat: the store's "all" page adds a pack, stored with its stickers, shown in the panel
        Intent talk = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("user_id", 10002).putExtra("nickname", "王芳").putExtra("face_url", "seed/avatar/10002.png");
        ChatActivity chat = start(ChatActivity.class, talk);
        ViewPager panel = chat.findViewById(R.id.viewpager);
        // This is the starting page count of the panel, which must grow by one once pack 4 is
        // stored.
        int tabs = panel.getAdapter().getCount();
        chat.findViewById(R.id.add_stickers).performClick();
        store = next(chat, StickerStoreActivity.class);
        RecyclerView all = loaded(store, StickerListAllFragment.class, 5);
        row(all, 3).findViewById(R.id.download).performClick();
        waitUntil(() -> StickerPacksSqlManager.findStickerPacksIsExist(4));
        // The stub's records are indexed by adds, since the member-only tap sent no add request.
        assertEquals("4", StubServer.sent("/sticker_packs/add").get(adds).get("pack_id"));
        assertTrue(texts(row(all, 3)).contains(store.getString(R.string.already_download)));
        // Adding stores the pack's six stickers as well as the pack itself.
        assertEquals(6, StickerSqlManager.queryStickersByPackId(4).size());
        assertEquals(tabs + 1, panel.getAdapter().getCount());

        // a pack's detail screen downloads it too
        row(all, 4).performClick();
        StickerPackDetailActivity detail = next(store, StickerPackDetailActivity.class);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("熊猫表情包"));
        detail.findViewById(R.id.download).performClick();
        waitUntil(() -> StickerPacksSqlManager.findStickerPacksIsExist(5));
        assertTrue(texts(detail.findViewById(R.id.download)).contains(detail.getString(R.string.already_download)));

        // my packs list them; removing one deletes it
        ((ViewPager) store.findViewById(R.id.viewpager)).setCurrentItem(2);
        runFor(200);
        // The expected row count comes from the local pack table, so the my page must list every
        // stored pack.
        int mine = StickerPacksSqlManager.queryStickerPacks().size();
        RecyclerView my = loaded(store, StickerListMyFragment.class, mine);
        assertTrue(indexOf(my, "熊猫") >= 0);
        // a second tap while the row is going away does nothing more
        View remove = row(my, indexOf(my, "小狗汪汪")).findViewById(R.id.remove);
        remove.performClick();
        // The second tap on the same view must not remove another pack: the count drops by exactly
        // one.
        remove.performClick();
        runFor(200);
        assertFalse(StickerPacksSqlManager.findStickerPacksIsExist(4));
        assertEquals(mine - 1, my.getAdapter().getItemCount());
        // Since the earlier check against tabs + 1, pack 5 was added and pack 4 removed, so the
        // net change is zero and the count must still be tabs + 1.
        assertEquals(tabs + 1, panel.getAdapter().getCount());
    }

    /**
     * Returns the adapter position of the first row whose texts contain name, or -1 when none
     * does.
     */
    private static int indexOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (texts(row(list, i)).contains(name)) {
                return i;
            }
        }
        return -1;
    }
}
