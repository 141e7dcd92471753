package net.ixvatro.sqmk.android.lib.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

// 進捗バーのダイアログ (戻るキーでキャンセル)
public class ProgressBarDialog {

    public interface OnProgressBarDialogCancelListener {
        void onCancel();
    }

    private ProgressDialog mDialog;

    public ProgressBarDialog(Context iContext, String iTitle, final OnProgressBarDialogCancelListener iListener) {
        mDialog = new ProgressDialog(iContext);
        mDialog.setTitle(iTitle);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface iDialog) {
                if (iListener != null) iListener.onCancel();
            }
        });
    }

    public void setMessage(String iMessage) {
        mDialog.setMessage(iMessage);
    }

    public void setMax(int iMax) {
        mDialog.setMax(iMax);
    }

    public void setProgress(int iProgress) {
        mDialog.setProgress(iProgress);
    }

    public void show() {
        mDialog.show();
    }

    public void hide() {
        mDialog.hide();
    }

    public void free() {
        mDialog.dismiss();
    }
}
