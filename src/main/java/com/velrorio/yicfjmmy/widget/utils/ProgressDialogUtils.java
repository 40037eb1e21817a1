package com.velrorio.yicfjmmy.widget.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows one progress dialog at a time. The shown dialog is kept in a static, so a later
 * instance(context).dismiss() closes it whichever instance showed it, and showing a new one
 * closes the old one first.
 */
public class ProgressDialogUtils {

    private static ProgressDialog sDialog;

    private Context mContext;

    private ProgressDialogUtils(Context context) {
        mContext = context;
    }

    public static ProgressDialogUtils instance(Context context) {
        return new ProgressDialogUtils(context);
    }

    public void show(int resId) {
        show(mContext.getString(resId));
    }

    public void show(String message) {
        dismiss();
        try {
            ProgressDialog dialog = new ProgressDialog(mContext);
            dialog.setMessage(message);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            sDialog = dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe from any thread and when nothing is shown. A dialog whose activity is gone is just
     * dropped.
     */
    public void dismiss() {
        ProgressDialog dialog = sDialog;
        sDialog = null;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
