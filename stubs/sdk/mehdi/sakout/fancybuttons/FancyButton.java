// Stand-in for the FancyButtons library (mehdi.sakout.fancybuttons, not served by any registry): a
// LinearLayout showing its text centred on a rounded background, in the focus colour while pressed
// or focused. Default colours are the app's R.color.fb_defaultColor / fb_focusColor when present.
// From a layout it reads android:text / textColor / textSize and, when the app declares them as
// attrs, fb_text, fb_textColor, fb_textSize, fb_defaultColor, fb_focusColor, fb_radius.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class FancyButton extends LinearLayout {
    /**
     * Only these attributes are read. The FancyButtons library also draws icons and borders from
     * attributes such as fb_iconResource, fb_borderColor and fb_borderWidth, which this stub
     * ignores.
     */
    private static final List<String> ATTRIBUTES = Arrays.asList("text", "fb_text", "textColor", "fb_textColor",
            "textSize", "fb_textSize", "fb_defaultColor", "fb_focusColor", "fb_radius");

    private final TextView mTextView;
    private int mDefaultColor;
    private int mFocusColor;
    private float mRadius;

    /**
     * This stub has only the layout constructor, while the library also offers
     * FancyButton(Context) for buttons built in code.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        mDefaultColor = appColor("fb_defaultColor", 0xFF7AB800);
        mFocusColor = appColor("fb_focusColor", 0xFF5D8C00);
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setGravity(Gravity.CENTER);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            readAttribute(context, attrs, i);
        }
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateBackground();
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    @Override
    public void setBackgroundColor(int color) {
        mDefaultColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        mFocusColor = color;
        updateBackground();
    }

    private void readAttribute(Context context, AttributeSet attrs, int index) {
        String name = attrs.getAttributeName(index);
        if (!ATTRIBUTES.contains(name)) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrs.getAttributeNameResource(index)});
        switch (name) {
            case "text":
            case "fb_text":
                mTextView.setText(a.getText(0));
                break;
            case "textColor":
            case "fb_textColor":
                mTextView.setTextColor(a.getColor(0, Color.WHITE));
                break;
            case "textSize":
            case "fb_textSize":
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, mTextView.getTextSize()));
                break;
            case "fb_defaultColor":
                mDefaultColor = a.getColor(0, mDefaultColor);
                break;
            case "fb_focusColor":
                mFocusColor = a.getColor(0, mFocusColor);
                break;
            default:
                mRadius = a.getDimension(0, 0);
                break;
        }
        a.recycle();
    }

    private int appColor(String name, int fallback) {
        int id = getResources().getIdentifier(name, "color", getContext().getPackageName());
        return id != 0 ? getResources().getColor(id) : fallback;
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(mFocusColor));
        background.addState(new int[]{android.R.attr.state_focused}, shape(mFocusColor));
        background.addState(new int[]{}, shape(mDefaultColor));
        setBackground(background);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(mRadius);
        return shape;
    }
}
