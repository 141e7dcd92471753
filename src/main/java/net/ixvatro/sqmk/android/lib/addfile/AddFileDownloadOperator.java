/*
 * Handle passed to onStart that lets the app stop a running download.
 */
package net.ixvatro.sqmk.android.lib.addfile;

// アプリ側から追加データのダウンロードを止める
public interface AddFileDownloadOperator {
    void stopDownload();
}
