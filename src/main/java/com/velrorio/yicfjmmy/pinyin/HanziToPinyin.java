package com.velrorio.yicfjmmy.pinyin;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits text into character tokens and turns each Chinese character into its pinyin, without
 * tones. The conversion is done by the platform's ICU transliterator.
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator;

    public static class Token {
        /** One Chinese character: target is its pinyin, in lower case */
        public static final int PINYIN = 2;
        /** Anything else: target is the character itself */
        public static final int UNKNOWN = 3;

        public int type;
        /** 原文 */
        public String source;
        /** 转换结果 */
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mTransliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /**
     * One token per character: PINYIN for a Chinese character, UNKNOWN (target = the character)
     * for anything else. Whitespace gives no token.
     */
    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        int i = 0;
        while (i < input.length()) {
            int cp = input.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) {
                continue;
            }
            String pinyin = ch;
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                synchronized (mTransliterator) {
                    pinyin = mTransliterator.transliterate(ch).trim().toLowerCase();
                }
            }
            if (pinyin.length() == 0 || pinyin.equals(ch)) {
                tokens.add(new Token(Token.UNKNOWN, ch, ch));
            } else {
                tokens.add(new Token(Token.PINYIN, ch, pinyin));
            }
        }
        return tokens;
    }
}
