/*
 * Wraps a spinner ProgressDialog for busy states. The constructor builds it without showing it,
 * show and hide toggle it, and free dismisses it. The back key cancels it and calls the optional
 * listener; outside taps do nothing.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

// 処理中のくるくるダイアログ (戻るキーでキャンセル)
public class Waiter {

    public interface OnWaiterCancelListener {
        void onCancel();
    }

    /**
     * Protected so that subclasses such as ProgressBarDialog can change its style and progress.
     */
    protected ProgressDialog mDialog;

    public Waiter(Context iContext, String iTitle, final OnWaiterCancelListener iListener) {
        mDialog = new ProgressDialog(iContext);
        mDialog.setTitle(iTitle);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable lets the back key close the dialog, which fires the cancel listener set
        // below.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface iDialog) {
                if (iListener != null) iListener.onCancel();
            }
        });
    }

    public void show() {
        mDialog.show();
    }

    public void hide() {
        // hide keeps the window so that show can bring it back; free dismisses it instead.
        mDialog.hide();
    }

    public void free() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void setMessage(String iMessage) {
        mDialog.setMessage(iMessage);
    }
}
