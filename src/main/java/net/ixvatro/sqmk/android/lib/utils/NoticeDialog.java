/*
 * Shows a modal dialog with a single OK button and an optional title, and calls back when OK is
 * pressed. showInfo uses no title, showError uses a fixed error title, and both delegate to show.
 * Back key and outside taps are disabled, so OK is the only way to close it.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// OK だけのお知らせダイアログ
public class NoticeDialog {

    public interface OnCloseListener {
        void onClose();
    }

    public static AlertDialog showInfo(Context iContext, String iMessage, OnCloseListener iListener) {
        return show(iContext, null, iMessage, iListener);
    }

    public static AlertDialog showError(Context iContext, String iMessage, OnCloseListener iListener) {
        return show(iContext, "エラー", iMessage, iListener);
    }

    // iListener は null 可
    public static AlertDialog show(Context iContext, String iTitle, String iMessage, final OnCloseListener iListener) {
        AlertDialog dlg = new AlertDialog.Builder(iContext)
                .setTitle(iTitle)
                .setMessage(iMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface iDialog, int iWhich) {
                        // With a null listener, OK just closes the dialog.
                        if (iListener != null) iListener.onClose();
                    }
                })
                .setCancelable(false)
                .create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        return dlg;
    }
}
