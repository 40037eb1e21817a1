/*
 * Converts text to pinyin using HanziToPinyin tokens. getInitialPinYin builds an uppercase string
 * of initials one character at a time, and getPinYin converts the whole string in one pass into
 * lowercase text. Both return an empty string for null or empty input and for any exception.
 */
package com.velrorio.yicfjmmy.pinyin;

import android.text.TextUtils;

import java.util.ArrayList;

public class PinYinUtil {

    public static String getInitialPinYin(String chars) {
        try {
            if (TextUtils.isEmpty(chars)) {
                return "";
            }

            char[] c = chars.toCharArray();
            StringBuilder sbinitial = new StringBuilder();

            // Each character is converted on its own. A character whose tokens produce no text
            // adds nothing, so the result can be shorter than the input.
            for (char aC : c) {
                ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(String.valueOf(aC));
                StringBuilder sb = new StringBuilder();
                if (tokens != null && tokens.size() > 0) {
                    for (HanziToPinyin.Token token : tokens) {
                        // PINYIN tokens add their target text, and every other token adds its
                        // original source text.
                        if (HanziToPinyin.Token.PINYIN == token.type) {
                            sb.append(token.target);
                        } else {
                            sb.append(token.source);
                        }
                    }
                }
                if (!TextUtils.isEmpty(sb.toString().toLowerCase())) {
                    // Only the first letter is kept, lowercased here and uppercased at the end. If
                    // one character's text were Zhong, it would add z here and become Z in the
                    // result.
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

            ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(chars);
            StringBuilder sb = new StringBuilder();
            if (tokens != null && tokens.size() > 0) {
                // Token texts are joined with no separator between them.
                for (HanziToPinyin.Token token : tokens) {
                    if (HanziToPinyin.Token.PINYIN == token.type) {
                        sb.append(token.target);
                    } else {
                        sb.append(token.source);
                    }
                }
            }

            return sb.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
