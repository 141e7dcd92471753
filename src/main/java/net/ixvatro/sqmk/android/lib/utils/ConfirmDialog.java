/*
 * Shows a modal yes/no AlertDialog and reports which button was pressed. The two shorter overloads
 * fill in a null title and default labels, then call showEx. Callers can use showEx directly for
 * custom labels and an optional checkbox. Back key and outside taps are disabled, so the dialog
 * closes only through one of its buttons.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

// はい/いいえ の確認ダイアログ
public class ConfirmDialog {

    public interface OnCloseListener {
        void onClose(boolean iPositive);
    }

    public static AlertDialog show(Context iContext, String iMessage, OnCloseListener iListener) {
        return show(iContext, null, iMessage, iListener);
    }

    public static AlertDialog show(Context iContext, String iTitle, String iMessage, OnCloseListener iListener) {
        return showEx(iContext, iTitle, iMessage, "はい", "いいえ", null, iListener);
    }

    // ボタン名とチェックボックス (null 可) を指定する
    public static AlertDialog showEx(Context iContext, String iTitle, String iMessage, String iPosi, String iNega,
                                     CheckBox iCheckBox, final OnCloseListener iListener) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface iDialog, int iWhich) {
                // Both buttons share this handler; only the positive button reports true.
                // iListener must be non-null, since it is called for either button.
                iListener.onClose(iWhich == DialogInterface.BUTTON_POSITIVE);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(iContext)
                .setTitle(iTitle)
                .setMessage(iMessage)
                .setPositiveButton(iPosi, click)
                .setNegativeButton(iNega, click)
                .setCancelable(false);
        if (iCheckBox != null) {
            // The checkbox becomes the dialog's custom view. The caller keeps the reference to
            // read its checked state.
            builder.setView(iCheckBox);
        }
        AlertDialog dlg = builder.create();
        // Stops a tap outside the dialog from closing it without a button press.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        return dlg;
    }
}
