// Stand-in for the android-tagview library (pl.charmas.android.tagview, not served by any registry):
// a TextView showing tags, each as white text on its own colour, joined by a separator. An empty
// list hides the view.
package pl.charmas.android.tagview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

public class TagView extends TextView {

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTags(List<? extends Tag> tags, String separator) {
        if (tags == null || tags.isEmpty()) {
            setText("");
            setVisibility(GONE);
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Tag tag : tags) {
            if (text.length() > 0 && separator != null) {
                text.append(separator);
            }
            int start = text.length();
            text.append(' ').append(tag.mText).append(' ');
            text.setSpan(new BackgroundColorSpan(tag.mColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(Color.WHITE), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        setVisibility(VISIBLE);
    }

    public static class Tag {
        private final String mText;
        private final int mColor;

        public Tag(String text, int color) {
            mText = text;
            mColor = color;
        }
    }
}
