/*
 * Reuses the dialog built by Waiter and switches it to a horizontal bar; the caller sets its
 * maximum and current position.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.ProgressDialog;
import android.content.Context;

// 進捗バーのダイアログ (戻るキーでキャンセル)
public class ProgressBarDialog extends Waiter {

    public interface OnProgressBarDialogCancelListener {
        void onCancel();
    }

    public ProgressBarDialog(Context iContext, String iTitle, final OnProgressBarDialogCancelListener iListener) {
        // The method reference adapts this listener to Waiter's listener type. A null listener
        // stays null, so a back-key cancel only closes the dialog.
        super(iContext, iTitle, iListener == null ? null : iListener::onCancel);
        // Overrides the spinner style Waiter set; ProgressDialog needs the style before show is
        // called.
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    public void setMax(int iMax) {
        mDialog.setMax(iMax);
    }

    public void setProgress(int iProgress) {
        mDialog.setProgress(iProgress);
    }
}
