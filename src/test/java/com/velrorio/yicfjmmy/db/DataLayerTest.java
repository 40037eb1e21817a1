/*
 * Exercises the SQLite managers directly on Robolectric's database, with no screens involved.
 * Received messages build conversations and unread counts, contacts and sticker packs round-trip,
 * and each logged-in uid keeps a database of its own. Every test starts as uid 10001, set through
 * preferences. To switch accounts, the test releases IMCoreHelper and then stores a new uid, so
 * the next manager call reaches the other account's data.
 */
package com.velrorio.yicfjmmy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.Conversation;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The message, conversation, contact and sticker tables on Robolectric's SQLite. */
public class DataLayerTest extends AppTestCase {

    @Before
    public void asUser() {
        // The managers depend on the stored login uid, so it is set before any of them runs.
        PreferencesUtils.setLoginUserId(AppManager.getContext(), 10001);
    }

    private static Contact contact(int uid, String nickname) {
        Contact c = new Contact();
        c.uid = uid;
        c.nickname = nickname;
        c.faceUrl = "seed/avatar/" + uid + ".png";
        ContactSqlManager.insertContact(c);
        return c;
    }

    /**
     * Builds an incoming text message whose msgId is m-from-time and whose session is the sender;
     * for 10002 at time 1000 that gives m-10002-1000, which is checked later. Every message here
     * has status 2.
     */
    private static IMessage received(int from, String text, long time) {
        IMessage m = new IMessage();
        m.msgId = "m-" + from + "-" + time;
        m.sessionId = String.valueOf(from);
        m.sender = String.valueOf(from);
        m.content = text;
        m.msgType = IMessage.MessageType.TEXT;
        m.serverTime = time;
        m.createTime = time;
        m.status = 2;
        return m;
    }

    @Test
    public void receivedMessagesMakeTheirConversationAndUnreadCount() {
        contact(10002, "王芳");
        contact(10003, "张伟");
        // Each insert passes true; the two conversations and the unread counts below follow from
        // these three messages.
        IMessageSqlManager.insertIMessage(received(10002, "你好", 1000), true);
        IMessageSqlManager.insertIMessage(received(10002, "在吗", 2000), true);
        IMessageSqlManager.insertIMessage(received(10003, "晚上好", 3000), true);

        List<Conversation> all = ConversationSqlManager.getAllConversation();
        assertEquals(2, all.size());
        // Conversations come newest first, so 10003's at time 3000 comes before 10002's at time
        // 2000.
        Conversation latest = all.get(0);
        assertEquals("10003", latest.sessionId);
        assertEquals(1, latest.unreadCount);
        Conversation first = all.get(1);
        // The older conversation shows its last message, counts both of its unread messages, and
        // takes its nickname from the contact table.
        assertEquals("在吗", first.content);
        assertEquals(2, first.unreadCount);
        assertEquals("王芳", first.nickname);
        // Two unread messages plus one gives 3 across both conversations.
        assertEquals(3, ConversationSqlManager.getConversationUnReadMsgNum());

        // Marking the first conversation read leaves only the other's single message, so 3 - 2 =
        // 1.
        IMessageSqlManager.updateUnReadMsgByConversationId(first.id);
        assertEquals(1, ConversationSqlManager.getConversationUnReadMsgNum());
        assertTrue(IMessageSqlManager.queryMessageIsExistByMsgId("m-10002-1000"));

        // deleting a conversation deletes its messages through the trigger
        ConversationSqlManager.deleteConversationById(first.id);
        assertFalse(IMessageSqlManager.queryMessageIsExistByMsgId("m-10002-1000"));
        assertEquals(1, ConversationSqlManager.getAllConversation().size());
    }

    @Test
    public void contactsAndStickerPacksRoundTrip() {
        contact(10004, "陈静");
        Contact back = ContactSqlManager.queryContactByUserId(10004);
        assertEquals("陈静", back.nickname);
        assertEquals("seed/avatar/10004.png", back.faceUrl);
        // After deleting by uid, the lookup must return null rather than a stale row.
        ContactSqlManager.deleteContactByUid(10004);
        assertNull(ContactSqlManager.queryContactByUserId(10004));

        StickerPacks pack = new StickerPacks();
        pack.id = 7;
        pack.name = "猫咪";
        pack.thumbnail = "packs/7/thumb.png";
        pack.isMember = true;
        StickerPacksSqlManager.insertStickerPack(pack);
        assertTrue(StickerPacksSqlManager.findStickerPacksIsExist(7));
        // The only pack inserted comes back first, with its name and isMember flag kept.
        StickerPacks stored = StickerPacksSqlManager.queryStickerPacks().get(0);
        assertEquals("猫咪", stored.name);
        assertTrue(stored.isMember);
        StickerPacksSqlManager.deleteStickerPackById(7);
        assertFalse(StickerPacksSqlManager.findStickerPacksIsExist(7));
    }

    @Test
    public void eachAccountKeepsItsOwnDatabase() {
        contact(10006, "赵丽");
        // Releasing before the uid changes keeps the next manager call from reusing the 10001
        // account's data.
        IMCoreHelper.release();
        PreferencesUtils.setLoginUserId(AppManager.getContext(), 10002);
        // Account 10002 does not see the contact that 10001 added.
        assertNull(ContactSqlManager.queryContactByUserId(10006));
        contact(10007, "孙娜");

        IMCoreHelper.release();
        PreferencesUtils.setLoginUserId(AppManager.getContext(), 10001);
        // Back on 10001, its own contact is there and the one 10002 added is not.
        assertNotNull(ContactSqlManager.queryContactByUserId(10006));
        assertNull(ContactSqlManager.queryContactByUserId(10007));
    }
}
