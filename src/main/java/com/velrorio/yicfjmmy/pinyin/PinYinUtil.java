package com.velrorio.yicfjmmy.pinyin;

import android.text.TextUtils;

import java.util.ArrayList;

public class PinYinUtil {

    /**
     * Returns one upper-case letter per character that converts to non-empty text. Characters that
     * yield nothing are skipped, and any exception gives "".
     */
    public static String getInitialPinYin(String chars) {
        try {
            if (TextUtils.isEmpty(chars)) {
                return "";
            }

            char[] c = chars.toCharArray();
            StringBuilder sbinitial = new StringBuilder();

            for (char aC : c) {
                // Each character is converted on its own, so each one adds at most one initial.
                ArrayList<HanziToPinyin.Token> t2s = HanziToPinyin.getInstance().get(String.valueOf(aC));
                StringBuilder sb = new StringBuilder();
                if (t2s != null && t2s.size() > 0) {
                    for (HanziToPinyin.Token t2 : t2s) {
                        // PINYIN tokens add their target text, and every other token adds its
                        // original source text.
                        if (HanziToPinyin.Token.PINYIN == t2.type) {
                            sb.append(t2.target);
                        } else {
                            sb.append(t2.source);
                        }
                    }
                }
                if (!TextUtils.isEmpty(sb.toString().toLowerCase())) {
                    sbinitial.append(sb.toString().toLowerCase().substring(0, 1));
                }
            }

            return sbinitial.toString().toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPinYin(String chars) {
        try {
            if (TextUtils.isEmpty(chars)) {
                return "";
            }

            // The whole string is converted at once. The result is the tokens joined without
            // separators and lower-cased, or "" on empty input or any exception.
            ArrayList<HanziToPinyin.Token> t2s = HanziToPinyin.getInstance().get(chars);
            StringBuilder sb = new StringBuilder();
            if (t2s != null && t2s.size() > 0) {
                for (HanziToPinyin.Token t2 : t2s) {
                    if (HanziToPinyin.Token.PINYIN == t2.type) {
                        sb.append(t2.target);
                    } else {
                        sb.append(t2.source);
                    }
                }
            }

            return sb.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
