/*
 * Keeps a main file and an optional patch file in a local add-on directory matched to their
 * expected names, sizes and SHA-1 digests, fetching each over HTTP with resume support. The public
 * startDownload cleans the directory and checks free space, then fetches the main file and after
 * it the patch. Each finished fetch re-enters the private startDownload until isComplete holds for
 * both files. Partial data lives in a name-plus-".download" file, and a saved record per type
 * holds the ETag used for resuming and the digest that isComplete compares against. Progress and
 * the final result reach the DownloadListener on the UI thread, and cancel() stops the read loops
 * between chunks.
 */
package net.ixvatro.sqmk.android.lib.addfile;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * アドオンファイルの更新（ダウンロード）を行う。
 */
public class AddFileDownloader {

    /**
     * Size of the one buffer (1 MiB) used both to re-hash an existing partial file and to read the
     * network stream.
     */
    private final static int NW_READ_BUFSIZE = (1024 * 1024);
    /**
     * Appended to a target name for its partial file, e.g. "a.obb" is written as "a.obb.download"
     * and renamed only once the body has been fully received.
     */
    private static final String DOWNLOADING_SUFFIX = ".download";

    /**
     * Type selectors that choose between the main and patch saved-info records in isComplete and
     * doDownload.
     */
    private final static int TYPE_MAIN = 0;
    private final static int TYPE_PATCH = 1;

    private String mMainFileName = "";
    private String mPatchFileName = "";
    private long mMainFileSize = 0;
    private long mPatchFileSize = 0;
    private String mMainFileDigest = "";
    private String mPatchFileDigest = "";
    private String mMainFileUrl = "";
    private String mPatchFileUrl = "";
    /**
     * Set by the private startDownload on each pass, so they always reflect the files on disk at
     * that moment.
     */
    private boolean isCompleteMain = false;
    private boolean isCompletePatch = false;

    private DownloadListener mListener = null;
    /**
     * Combined expected size of both files, and the bytes counted so far across both. These are
     * the two values passed to onProgress.
     */
    private long mTotalSize = 0;
    private long mReceivedSize = 0;

    /** onProgressの通知する間隔(ms)。0を指定すると、受信データ1つごとに呼び出される */
    private long mProgressInterval = 500;

    /**
     * キャンセルフラグ
     */
    private volatile boolean isCancel = false;

    /**
     * 状態の列挙型。
     */
    public static enum Reason {
        /** 成功 */
        SUCCESS,
        /** キャンセル */
        CANCELED,
        /** 404 Not Found */
        ERROR_NOT_FOUND,
        /** その他 */
        ERROR_ETC,
        /** 通信エラー */
        ERROR_NETWORK,
        /** 容量不足 */
        ERROR_OUT_OF_DISKSPACE,
    }

    /**
     * コンストラクタ。
     *
     * @param mainFileName メインファイルの名前。
     * @param patchFileName パッチファイルの名前。
     * @param mainFileSize メインファイルのサイズ。
     * @param patchFileSize パッチファイルのサイズ。
     * @param mainFileDigest メインファイルの SHA1値。
     * @param patchFileDigest パッチファイルの SHA1値。
     * @param mainFileUrl メインファイルをダウンロードするURL
     * @param patchFileUrl パッチファイルをダウンロードするURL
     */
    public AddFileDownloader(
            String mainFileName,
            String patchFileName,
            long mainFileSize,
            long patchFileSize,
            String mainFileDigest,
            String patchFileDigest,
            String mainFileUrl,
            String patchFileUrl) {
        Log.d("net.ixvatro.lib", "AddFileDownloader contructor " +
                "mainFileName=" + mainFileName + " " +
                "patchFileName=" + patchFileName + " " +
                "mainFileSize=" + mainFileSize + " " +
                "patchFileSize=" + patchFileSize + " " +
                "mainFileDigest=" + mainFileDigest + " " +
                "patchFileDigest=" + patchFileDigest + " " +
                "mainFileUrl=" + mainFileUrl + " " +
                "patchFileUrl=" + patchFileUrl);
        mMainFileName = mainFileName;
        mPatchFileName = patchFileName;
        mMainFileSize = mainFileSize;
        mPatchFileSize = patchFileSize;
        mMainFileDigest = mainFileDigest;
        mPatchFileDigest = patchFileDigest;
        mMainFileUrl = mainFileUrl;
        mPatchFileUrl = patchFileUrl;

        // A null or empty name means that slot is absent. Zeroing its size makes it add nothing to
        // the totals or the disk-space need, and isComplete treats it as already done.
        if (mMainFileName == null || mMainFileName.equals("")) {
            mMainFileSize = 0;
            mMainFileDigest = "";
        }
        if (mPatchFileName == null || mPatchFileName.equals("")) {
            mPatchFileSize = 0;
            mPatchFileDigest = "";
        }
    }

    /**
     * onProgressの通知する間隔を指定する
     * @param progressInterval 通知する間隔(ms)
     */
    public void setProgressInterval(long progressInterval) {
        Log.d("net.ixvatro.lib", "AddFileDownloader.setProgressInterval progressInterval=" + progressInterval);
        mProgressInterval = progressInterval;
    }

    /**
     * アドオンファイルの更新（ダウンロード）を停止する。
     */
    public void cancel() {
        Log.d("net.ixvatro.lib", "AddFileDownloader.cancel");
        // Only sets the flag; the read loops in doDownload see it after the chunk they are on and
        // report CANCELED. The field is volatile, so a call from another thread is seen by the
        // loop.
        isCancel = true;
    }

    /**
     * アドオンファイルを全て削除する
     */
    public void clearFiles() {
        Log.d("net.ixvatro.lib", "AddFileDownloader.clearFiles");
        // Deletes every entry that listFiles returns for the add-on directory, whatever its name.
        // A null result from listFiles (for example, no directory) is skipped.
        File dir = new File(AddFileUtil.getDir());
        File[] files = dir.listFiles();
        if (files != null) {
            for(File file : files) {
                file.delete();
            }
        }
    }

    /**
     * アドオンファイルの更新（ダウンロード）が必要かを判定する。
     * @return アドオンファイルの更新（ダウンロード）が必要か。
     */
    public boolean isNeedDownload() {
        boolean ret = true;
        try {

            // Both slots are checked, and download is needed unless both pass; an absent slot
            // (empty name) always passes. The try/finally exists only to log the result.
            boolean main = isComplete(TYPE_MAIN, mMainFileName, mMainFileDigest, mMainFileSize);
            boolean patch = isComplete(TYPE_PATCH, mPatchFileName, mPatchFileDigest, mPatchFileSize);

            if (main && patch) {
                ret = false;
            }

        } finally {
            Log.d("net.ixvatro.lib", "AddFileDownloader.isNeedDownload ret=" + ret);
        }
        return ret;
    }

    /**
     * ディスクスペースが足りないかを判定する。
     * @return ディスクスペースが足りないか。
     */
    public boolean isOutOfDiskSpace() {
        boolean result = false;

        // Need is the bytes still missing for each incomplete file: the full size, or the size
        // minus what its partial file already holds.
        long freesize = AddFileUtil.getFreeSize();
        long needsize = 0;

        if (isComplete(TYPE_MAIN, mMainFileName, mMainFileDigest, mMainFileSize) == false) {
            File downloadingFile = new File(AddFileUtil.getDir() + mMainFileName + DOWNLOADING_SUFFIX);
            if (downloadingFile.exists()) {
                // Example: main size 100 MB with a 40 MB partial file and a complete patch gives a
                // need of 60 MB, so a free size of 60 MB or less reports out of space.
                needsize += mMainFileSize - downloadingFile.length();
            } else {
                needsize += mMainFileSize;
            }
        }
        if (isComplete(TYPE_PATCH, mPatchFileName, mPatchFileDigest, mPatchFileSize) == false) {
            File downloadingFile = new File(AddFileUtil.getDir() + mPatchFileName + DOWNLOADING_SUFFIX);
            if (downloadingFile.exists()) {
                needsize += mPatchFileSize - downloadingFile.length();
            } else {
                needsize += mPatchFileSize;
            }
        }

        // Equality also counts as out of space, so the free size must strictly exceed the need.
        result = freesize <= needsize;

        Log.d("net.ixvatro.lib", "AddFileDownloader.isOutOfDiskSpace" +
                " ret=" + result +
                " freesize=" + freesize +
                " needsize=" + needsize);

        return result;
    }

    /**
     * Entry point; the listener must be given here because every notification goes through
     * mListener.
     */
    public void startDownload(DownloadListener listener) {
        Log.d("net.ixvatro.lib", "AddFileDownloader.startDownload");

        mListener = listener;

        // Cleared so that an instance stopped by cancel() can be started again.
        isCancel = false;

        // Stray files are removed before the free-space check, so the space they held counts as
        // free.
        cleanUpFiles();

        if ((mMainFileName == null || mMainFileName.equals(""))
                && (mPatchFileName == null || mPatchFileName.equals(""))) {
            // Neither slot has a name, so success is reported at once and onStart is never sent.
            onComplete(true, Reason.SUCCESS);
        } else {
            if (isOutOfDiskSpace()) {
                // ディスクスペース足りない
                Long needsize = (mMainFileSize + mPatchFileSize) / 1024 / 1024;
                onComplete(false, Reason.ERROR_OUT_OF_DISKSPACE, needsize);
            } else {
                AddFileUtil.createDir();
                startDownload(true);
            }
        }
    }

    /**
     * Called once with init true from the public method, then with false after each verified file,
     * until both slots pass isComplete and SUCCESS is reported.
     */
    private void startDownload(boolean init) {
        isCompleteMain = isComplete(TYPE_MAIN, mMainFileName, mMainFileDigest, mMainFileSize);
        isCompletePatch = isComplete(TYPE_PATCH, mPatchFileName, mPatchFileDigest, mPatchFileSize);

        if (isCompleteMain && isCompletePatch) {
            onComplete(true, Reason.SUCCESS);
        } else {
            // Totals are rebuilt from disk on every pass, so progress after the main file finishes
            // starts from its full size plus any partial patch bytes.
            mTotalSize = 0;
            mTotalSize += mMainFileSize;
            mTotalSize += mPatchFileSize;

            long receivedMainSize;
            long receivedPatchSize;
            // A complete file contributes its final size and an incomplete one its partial-file
            // size; the sizes come from AddFileUtil.getFileSize.
            if (isCompleteMain) {
                receivedMainSize = AddFileUtil.getFileSize(mMainFileName);
            } else {
                receivedMainSize = AddFileUtil.getFileSize(mMainFileName + DOWNLOADING_SUFFIX);
            }
            if (isCompletePatch) {
                receivedPatchSize = AddFileUtil.getFileSize(mPatchFileName);
            } else {
                receivedPatchSize = AddFileUtil.getFileSize(mPatchFileName + DOWNLOADING_SUFFIX);
            }

            mReceivedSize = 0;
            mReceivedSize += receivedMainSize;
            mReceivedSize += receivedPatchSize;

            // Only the first pass announces the start, with an opening progress value that already
            // includes resumed bytes, e.g. 40 of 100.
            if (init){
                onStart();
                onProgress(mReceivedSize, mTotalSize);
            }

            // Main is always fetched before patch; only one request is in flight at a time, and
            // the next pass picks up the patch.
            if (isCompleteMain == false) {
                doDownload(TYPE_MAIN, mMainFileUrl, AddFileUtil.getDir() + mMainFileName, receivedMainSize);
            } else if (isCompletePatch == false) {
                doDownload(TYPE_PATCH, mPatchFileUrl, AddFileUtil.getDir() + mPatchFileName, receivedPatchSize);
            }
        }
    }

    private void doDownload(final int type, final String url, final String outputFilePath, final long receivedLength) {

        Map<String, List<String>> headers = ApiBase.getDefaultHeaders();

        // A positive received length means a partial file exists, so the request asks for the
        // rest, e.g. 300 bytes held gives "bytes=300-".
        if (receivedLength > 0) {
            // resume("Range")の指定を追加する。
            {
                ArrayList<String> values = new ArrayList<String>();
                values.add("bytes=" + receivedLength + "-");
                headers.put("Range", values);
            }

            // 再開時のリクエストではETagを指定する。
            AddFileUtil.AddFileInfo info;
            if (type == TYPE_MAIN) {
                info = AddFileUtil.readMainAddFileInfo();
            } else {
                info = AddFileUtil.readPatchAddFileInfo();
            }
            // With a saved ETag the server sends the range (206) only if the entity still matches
            // that tag, and otherwise sends the whole body (200). That is why the receive path
            // handles both codes.
            if (info.etag != null && info.etag.equals("") == false) {
                ArrayList<String> values = new ArrayList<String>();
                values.add(info.etag);
                headers.put("If-Range", values);
            }
        }

        // 送信ヘッダーをすべて表示する。
        Log.d("net.ixvatro.lib", "----Add Headers Begin----");
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            Log.d("net.ixvatro.lib", entry.getKey() + ": " + entry.getValue());
        }
        Log.d("net.ixvatro.lib", "----Add Headers End----");

        // アドオンファイル削除
        File file = new File(outputFilePath);
        // This type is being fetched because isComplete was false for it, so any existing final
        // file and its saved digest are stale. Both are removed so they cannot later pass as
        // complete; the digest is saved again only after this fetch passes its checks.
        if (file.exists()) {
            file.delete();
        }
        // Only the digest field is cleared, so the ETag and other saved fields in the record are
        // kept.
        AddFileUtil.AddFileInfo savedInfo = (type == TYPE_MAIN) ? AddFileUtil.readMainAddFileInfo() : AddFileUtil.readPatchAddFileInfo();
        savedInfo.digest = "";
        if (type == TYPE_MAIN) {
            AddFileUtil.writeMainAddFileInfo(savedInfo);
        } else {
            AddFileUtil.writePatchAddFileInfo(savedInfo);
        }

        // The response arrives in the callback below, and every outcome ends in either onComplete
        // or a further startDownload pass.
        NetUtils.getAsyncHttp(url, headers, null, new NetUtils.OnGetAsyncHttpListener() {
            @Override
            public void onReceive(String iUri,
                                  HttpResponse iResponse,
                                  InputStream is,
                                  NetUtils.GetAsyncHttpException iE) {

                // A null response or stream is treated as a network error in the else branch.
                if (iResponse != null && is != null) {
                    int stscode = iResponse.getStatusLine().getStatusCode();
                    Log.d("net.ixvatro.lib", "AddFileDownloader.onReceive" +
                            " stscode=" + stscode +
                            " iUri=" + iUri);

                    // ヘッダーの情報をすべて表示する。
                    Header[] allheaders = iResponse.getAllHeaders();
                    if (allheaders != null) {
                        Log.d("net.ixvatro.lib", "----Received Headers Begin----");
                        for (Header entry : allheaders) {
                            Log.d("net.ixvatro.lib", entry.getName() + ": " + entry.getValue());
                        }
                        Log.d("net.ixvatro.lib", "----Received Headers End----");
                    }

                    // 200 and 206 are the only codes that write data; 404 and all other codes end
                    // the run with an error.
                    if (stscode == HttpStatus.SC_OK /* 200 */ || stscode == HttpStatus.SC_PARTIAL_CONTENT /* 206 */) {

                        // レスポンスが200の場合、RangeリクエストがサポートされないためRangeリクエストより前の受信データをリセットする。
                        if (stscode == HttpStatus.SC_OK && receivedLength > 0) {
                            // A 200 carries the whole body from byte 0, so the resumed bytes
                            // counted for this file are taken back out. Example: 300 of 1000 were
                            // held; the total drops by 300 and the count rebuilds as the full body
                            // is written.
                            mReceivedSize -= receivedLength;
                        }

                        // ETag を保存する。
                        Header[] etaglist = iResponse.getHeaders("ETag");
                        // The first ETag header is saved even on a plain 200, so a later resume of
                        // this file can send it as If-Range.
                        if (etaglist != null && etaglist.length > 0) {
                            String etag = etaglist[0].getValue();
                            if (type == TYPE_MAIN) {
                                AddFileUtil.AddFileInfo info = AddFileUtil.readMainAddFileInfo();
                                info.etag = etag;
                                AddFileUtil.writeMainAddFileInfo(info);
                            } else {
                                AddFileUtil.AddFileInfo info = AddFileUtil.readPatchAddFileInfo();
                                info.etag = etag;
                                AddFileUtil.writePatchAddFileInfo(info);
                            }
                        }

                        // 200で取得が終わるか、206のぶんを受信し終わるまで処理する
                        FileOutputStream fos = null;
                        byte[] buf = new byte[NW_READ_BUFSIZE];
                        BufferedInputStream bis = new BufferedInputStream(is);

                        MessageDigest sha = null;
                        try {
                            sha = MessageDigest.getInstance("SHA-1");

                            // On 206 only the tail arrives, so the bytes already in the partial
                            // file are fed to the hash first. The final digest then covers the
                            // whole file.
                            if (stscode == HttpStatus.SC_PARTIAL_CONTENT) {
                                // 206のときはダウンロード中ファイルの内容を先にハッシュへ読み込む
                                FileInputStream fis = null;
                                try {
                                    fis = new FileInputStream(outputFilePath + DOWNLOADING_SUFFIX);
                                    for(;;) {
                                        int fsize = fis.read(buf);
                                        if (fsize <= 0) {
                                            break;
                                        }
                                        sha.update(buf, 0, fsize);

                                        // キャンセルを確認
                                        if (isCancel){
                                            // Returning here leaves the partial file in place for
                                            // a later resume; the finally block closes the input
                                            // stream.
                                            onComplete(false, Reason.CANCELED);
                                            return;
                                        }
                                    }
                                } finally {
                                    if (fis != null) {
                                        fis.close();
                                        fis = null;
                                    }
                                }
                            }

                            // 200のとき、|| 206のときはその続きを保存
                            long lasttick = -1;
                            // Append mode is used only for 206; a 200 truncates the partial file
                            // and rewrites it from byte 0.
                            fos = new FileOutputStream(outputFilePath + DOWNLOADING_SUFFIX, stscode == HttpStatus.SC_PARTIAL_CONTENT);
                            {
                                for(;;) {
                                    int size = bis.read(buf);

                                    if (size <= 0) {
                                        break;
                                    }

                                    // Each chunk goes to the hash and the file in the same order,
                                    // so the digest matches the bytes on disk.
                                    sha.update(buf, 0, size);

                                    fos.write(buf, 0, size);

                                    // 受信済みサイズを加算する。
                                    mReceivedSize += size;

                                    // プログレス通知
                                    {
                                        long now = System.currentTimeMillis();
                                        if (now > lasttick + mProgressInterval) {
                                            onProgress(mReceivedSize, mTotalSize);
                                            lasttick = now;
                                        }
                                    }

                                    // キャンセルを確認
                                    if (isCancel){
                                        // The open output stream is closed by the outer finally
                                        // block, and the partial file stays for resuming.
                                        onComplete(false, Reason.CANCELED);
                                        return;
                                    }
                                }
                                // Closed before the rename so that all written bytes are in the
                                // file being renamed.
                                fos.close();
                                fos = null;
                            }

                            // 完了したら、リネームしてダウンロード完了扱いにする。
                            {
                                // Any old final file is deleted so the rename can take its name.
                                // The checks run after the rename, so a file that fails them stays
                                // under its final name, but its saved digest is still empty and
                                // isComplete rejects it.
                                File dstfile = new File(outputFilePath);
                                dstfile.delete();
                                File srcfile = new File(outputFilePath + DOWNLOADING_SUFFIX);
                                srcfile.renameTo(dstfile);

                                // The expected digest is compared by exact string equality, so it
                                // must use the same hex form that toHexString produces.
                                String digest = AddFileUtil.toHexString(sha.digest());

                                if (type == TYPE_MAIN) {
                                    // サイズとハッシュを確認する
                                    Log.d("net.ixvatro.lib", "AddFileDownloader.onReceive" +
                                            " Main file size." +
                                            " expexted size = " + mMainFileSize +
                                            " received size = " + dstfile.length());

                                    // Size is checked first; a mismatch ends the whole run with
                                    // ERROR_ETC and the patch is not attempted.
                                    if (mMainFileSize != dstfile.length()){
                                        Log.w("net.ixvatro.lib", "AddFileDownloader.onReceive Main file size unmatch.");
                                        onComplete(false, Reason.ERROR_ETC);
                                        return;
                                    }

                                    Log.d("net.ixvatro.lib", "AddFileDownloader.onReceive" +
                                            " Main file hash." +
                                            " expexted hash = " + mMainFileDigest +
                                            " received hash = " + digest);

                                    if (mMainFileDigest.equals(digest) == false){
                                        Log.w("net.ixvatro.lib", "AddFileDownloader.onReceive Main file hash unmatch.");
                                        onComplete(false, Reason.ERROR_ETC);
                                        return;
                                    }

                                } else {
                                    // サイズとハッシュを確認する
                                    Log.d("net.ixvatro.lib", "AddFileDownloader.onReceive" +
                                            " Patch file size." +
                                            " expexted size = " + mPatchFileSize +
                                            " received size = " + dstfile.length());

                                    if (mPatchFileSize != dstfile.length()){
                                        Log.w("net.ixvatro.lib", "AddFileDownloader.onReceive Patch file size unmatch.");
                                        onComplete(false, Reason.ERROR_ETC);
                                        return;
                                    }

                                    Log.d("net.ixvatro.lib", "AddFileDownloader.onReceive" +
                                            " Patch file hash." +
                                            " expexted hash = " + mPatchFileDigest +
                                            " received hash = " + digest);

                                    if (mPatchFileDigest.equals(digest) == false) {
                                        Log.w("net.ixvatro.lib", "AddFileDownloader.onReceive Patch file hash unmatch.");
                                        onComplete(false, Reason.ERROR_ETC);
                                        return;
                                    }
                                }

                                // 確認できたファイルの名前とハッシュを保存する (isComplete が参照する)
                                AddFileUtil.AddFileInfo info = (type == TYPE_MAIN) ? AddFileUtil.readMainAddFileInfo() : AddFileUtil.readPatchAddFileInfo();
                                info.name = dstfile.getName();
                                info.digest = digest;
                                if (type == TYPE_MAIN) {
                                    AddFileUtil.writeMainAddFileInfo(info);
                                } else {
                                    AddFileUtil.writePatchAddFileInfo(info);
                                }
                            }

                            // 次のファイルの取得をする
                            startDownload(false);

                        } catch (NoSuchAlgorithmException e) {
                            // SHA-1 is a standard JDK algorithm; a failure to get it is reported
                            // as ERROR_ETC.
                            IXVATROApplication.printStackTrace(this, e);
                            onComplete(false, Reason.ERROR_ETC);
                        } catch (IOException e) {
                            // Any read, write or close failure lands here. A free size of zero or
                            // less is read as a full disk, and anything else as a network error.
                            IXVATROApplication.printStackTrace(this, e);

                            // ディスクスペースを確認する
                            if (AddFileUtil.getFreeSize() <= 0) {
                                Long needsize = (mMainFileSize + mPatchFileSize) / 1024 / 1024;
                                onComplete(false, Reason.ERROR_OUT_OF_DISKSPACE, needsize);
                            } else {
                                onComplete(false, Reason.ERROR_NETWORK);
                            }
                        } finally {
                            // Covers the early returns and exceptions above, so the output stream
                            // is closed on every path out of the try.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                fos = null;
                            }
                        }
                    } else {
                        // 404 gets its own reason so the caller can tell a file that is missing on
                        // the server from other HTTP failures.
                        if (stscode == HttpStatus.SC_NOT_FOUND) {
                            // サーバー上にアドオンファイルがない。
                            Log.d("net.ixvatro.lib", "AddFileDownloader.onReceive Not Found.");
                            onComplete(false, Reason.ERROR_NOT_FOUND);
                        } else {
                            Log.d("net.ixvatro.lib", "AddFileDownloader.onReceive stscode = " + stscode);
                            onComplete(false, Reason.ERROR_ETC);
                        }
                    }
                } else {
                    Log.e("net.ixvatro.lib", "AddFileDownloader.onReceive iResponse = null", iE.getCause());
                    onComplete(false, Reason.ERROR_NETWORK);
                }
            }
        });
    }

    /**
     * Callback for android UI.
     */
    public interface DownloadListener {

        /**
         * アドオンファイルダウンロード開始時に呼び出される
         */
        void onStart();

        /**
         * アドオンファイルダウンロード進捗時に呼び出される
         * @param receivedSize 受信済みサイズ
         * @param totalSize 全体のサイズ
         */
        void onProgress(long receivedSize , long totalSize);

        /**
         * アドオンファイルダウンロード完了時に呼び出される
         * @param isSuccess 成功したか
         * @param errorcode 結果の理由
         * @param context 付加情報（容量不足時は必要サイズ(MB)）
         */
        void onComplete(boolean isSuccess, Reason errorcode, Object context);
    }

    /**
     * 開始をリスナーへ通知する。メインスレッドで呼び出される
     */
    private void onStart() {
        // Each notification is posted to the UI thread of ApiBase.getActivity(), so listener
        // methods run there in posting order, whatever thread the download runs on.
        ApiBase.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListener.onStart();
			}
        });
    }

    /**
     * 進捗をリスナーへ通知する。メインスレッドで呼び出される
     */
    private void onProgress(final long receivedSize, final long totalSize) {
        ApiBase.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListener.onProgress(receivedSize, totalSize);
			}
        });
    }

    /**
     * 完了をリスナーへ通知する。メインスレッドで呼び出される
     */
    private void onComplete(final boolean isSuccess, final Reason errorcode) {
        ApiBase.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The two-argument form sends null as the context; only the disk-space errors use
				// the three-argument form with the MB figure.
				mListener.onComplete(isSuccess, errorcode, null);
			}
        });
    }

    /**
     * 完了をリスナーへ通知する。メインスレッドで呼び出される
     */
    private void onComplete(final boolean isSuccess, final Reason errorcode, final Object context) {
        ApiBase.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListener.onComplete(isSuccess, errorcode, context);
			}
        });
    }

    /**
     * Deletes every file in the directory except the two current names and their ".download"
     * partials. Files left from other names therefore go, while partial data for the current files
     * is kept for resuming.
     */
    private void cleanUpFiles() {
        File dir = new File(AddFileUtil.getDir());
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.equals(mMainFileName)) {
                    return false;
                }
                if (filename.equals(mMainFileName + DOWNLOADING_SUFFIX)) {
                    return false;
                }
                if (filename.equals(mPatchFileName)) {
                    return false;
                }
                if (filename.equals(mPatchFileName + DOWNLOADING_SUFFIX)) {
                    return false;
                }
                return true;
            }
        });
        if (files != null) {
            for(File file : files) {
                file.delete();
            }
        }
    }

    /**
     * A file counts as complete only when there is no partial file for it, its saved size equals
     * the expected size, and the digest stored in its saved record equals the expected digest.
     */
    private boolean isComplete(int type, String filename, String digest, long size) {
        boolean result = false;

        // An absent slot is complete by definition, so it never blocks success or adds to the
        // disk-space need.
        if (filename == null || filename.equals("")) {
            result = true;
        } else {
            File downloadingFile = new File(AddFileUtil.getDir() + filename + DOWNLOADING_SUFFIX);
            // A partial file means a fetch is unfinished, so the result is false even if a final
            // file of the right size also exists.
            if (downloadingFile.exists() == false) {
                long savedSize = AddFileUtil.getFileSize(filename);
                if (savedSize == size) {
                    AddFileUtil.AddFileInfo info;
                    if (type == TYPE_MAIN) {
                        info = AddFileUtil.readMainAddFileInfo();
                    } else {
                        info = AddFileUtil.readPatchAddFileInfo();
                    }
                    // The stored digest is written only after a verified download, so a file
                    // copied in by other means fails here until it is fetched again.
                    if (info.digest.equals(digest)) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
