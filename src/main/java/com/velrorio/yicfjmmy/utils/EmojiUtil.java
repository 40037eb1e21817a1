package com.velrorio.yicfjmmy.utils;

import android.content.Context;

import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.Emoji;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情列表. Each emoji is a unicode character; its image is the drawable named
 * "emoji_" + the code point in hex (e.g. emoji_1f600), and reId stays 0 when that drawable is
 * missing.
 */
public class EmojiUtil {

    private static EmojiUtil sInstance;

    private static final int[] CODE_POINTS = {
            0x1f600, 0x1f601, 0x1f602, 0x1f603, 0x1f604, 0x1f605, 0x1f606, 0x1f609,
            0x1f60a, 0x1f60b, 0x1f60d, 0x1f618, 0x1f61a, 0x1f61c, 0x1f61d, 0x1f60e,
            0x1f60f, 0x1f612, 0x1f613, 0x1f614, 0x1f616, 0x1f61e, 0x1f620, 0x1f621,
            0x1f622, 0x1f623, 0x1f624, 0x1f625, 0x1f628, 0x1f629, 0x1f62a, 0x1f62b,
            0x1f62d, 0x1f630, 0x1f631, 0x1f632, 0x1f633, 0x1f635, 0x1f637, 0x1f44d,
            0x1f44e, 0x1f44f, 0x1f64f, 0x1f4aa, 0x1f339, 0x1f494, 0x1f48b, 0x1f389
    };

    private final List<Emoji> mEmojis = new ArrayList<>();

    public static EmojiUtil getInstace() {
        if (sInstance == null) {
            sInstance = new EmojiUtil();
        }
        return sInstance;
    }

    /**
     * Builds the list once; later calls keep it.
     */
    public void initEmoji() {
        if (!mEmojis.isEmpty()) {
            return;
        }
        Context context = AppManager.getContext();
        for (int codePoint : CODE_POINTS) {
            Emoji emoji = new Emoji();
            emoji.emojiName = "emoji_" + Integer.toHexString(codePoint);
            emoji.emojiCode = new String(Character.toChars(codePoint));
            emoji.reId = context.getResources().getIdentifier(emoji.emojiName, "drawable", context.getPackageName());
            mEmojis.add(emoji);
        }
    }

    public List<Emoji> getEmojiList() {
        initEmoji();
        return mEmojis;
    }
}
