/*
 * Callbacks for an add-file download: start with a handle to stop it, progress as byte counts,
 * then one completion with success, reason and context.
 */
package net.ixvatro.sqmk.android.lib.addfile;

// 追加データのダウンロード進捗をアプリ側で受け取るリスナー (UIスレッドで呼ばれる)
public interface AddFileDownloadListener {

    // ダウンロード開始。iOperator で中断できる
    void onStart(AddFileDownloadOperator iOperator);

    void onProgress(long iReceivedSize, long iTotalSize);

    // iContext: 容量不足時は必要サイズ(MB)
    void onComplete(boolean iIsSuccess, AddFileDownloader.Reason iReason, Object iContext);
}
