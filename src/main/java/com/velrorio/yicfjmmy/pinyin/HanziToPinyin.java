package com.velrorio.yicfjmmy.pinyin;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits text into tokens and turns each Chinese character into its pinyin, without tones. The
 * conversion is done by the platform's ICU transliterator.
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator;

    public static class Token {
        /** Latin letters, digits and other ASCII: target is the text itself */
        public static final int LATIN = 1;
        /** One Chinese character: target is its pinyin, in lower case */
        public static final int PINYIN = 2;
        /** Anything else: target is the text itself */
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
     * One PINYIN token per Chinese character; other characters are grouped into LATIN or UNKNOWN
     * runs. Whitespace separates runs and gives no token.
     */
    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = Token.LATIN;
        int i = 0;
        while (i < input.length()) {
            int cp = input.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) {
                addRun(tokens, run, runType);
            } else if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                addRun(tokens, run, runType);
                String pinyin;
                synchronized (mTransliterator) {
                    pinyin = mTransliterator.transliterate(ch).trim().toLowerCase();
                }
                if (pinyin.length() == 0 || pinyin.equals(ch)) {
                    tokens.add(new Token(Token.UNKNOWN, ch, ch));
                } else {
                    tokens.add(new Token(Token.PINYIN, ch, pinyin));
                }
            } else {
                int type = cp < 128 ? Token.LATIN : Token.UNKNOWN;
                if (run.length() > 0 && type != runType) {
                    addRun(tokens, run, runType);
                }
                runType = type;
                run.append(ch);
            }
        }
        addRun(tokens, run, runType);
        return tokens;
    }

    private static void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            String s = run.toString();
            tokens.add(new Token(type, s, s));
            run.setLength(0);
        }
    }
}
