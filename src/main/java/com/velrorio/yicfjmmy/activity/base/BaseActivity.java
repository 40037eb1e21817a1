package com.velrorio.yicfjmmy.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velrorio.yicfjmmy.R;

/**
 * Base of the app's screens. It registers each open activity with ActivityStackManager, installs
 * the layout's Toolbar (id toolbar) as the action bar, closes the screen on home/up and helps with
 * the soft keyboard.
 */
public class BaseActivity extends AppCompatActivity {

    private Toolbar mActionBarToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackManager.getScreenManager().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStackManager.getScreenManager().popActivity(this);
    }

    /**
     * Finds the content view's Toolbar, sets it as the support action bar and returns it, or null
     * when the layout has none. Call it after setContentView.
     */
    public Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            View view = findViewById(R.id.toolbar);
            if (view instanceof Toolbar) {
                mActionBarToolbar = (Toolbar) view;
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Finishes every open activity.
     */
    public static void finishAll() {
        ActivityStackManager.getScreenManager().popAllActivityExceptOne(null);
    }
}
