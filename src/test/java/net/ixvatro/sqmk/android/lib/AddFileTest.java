/*
 * Robolectric tests for the add-file download that follows a successful login. The fake market
 * server serves a main file and a patch file, and the test answers the confirmation dialog.
 * Results are read from the files written under AddFileUtil.getDir(), the progress dialog, the
 * listener's reason or the game's execute flag. Each test first has the server grant the right and
 * register both files. It then drives the flow with TestSupport helpers that wait for a dialog
 * message, press its buttons and settle until a condition holds. The cases are a full download and
 * its reuse, resuming a cut-off transfer, a hash mismatch, missing files, cancelling and
 * declining.
 */
package net.ixvatro.sqmk.android.lib;

import static net.ixvatro.sqmk.android.lib.TestSupport.dialog;
import static net.ixvatro.sqmk.android.lib.TestSupport.press;
import static net.ixvatro.sqmk.android.lib.TestSupport.settle;
import static net.ixvatro.sqmk.android.lib.TestSupport.waitMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloadListener;
import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloadOperator;
import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloader;
import net.ixvatro.sqmk.android.lib.addfile.AddFileUtil;
import net.ixvatro.sqmk.android.lib.api.authapi.AuthApi;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFileTest extends MarketTestBase {

    private static final String CONFIRM = "追加データのダウンロードを行います。";
    private static final String FAILED = "追加データのダウンロードに失敗しました";

    /**
     * 1600 KB and 600 KB from fixed seeds, so the contents repeat from run to run and differ
     * between the two files; together they make 2200 KB, which the confirmation shows as 2MB.
     */
    private byte[] mMain = bytes(1600 * 1024, 1);
    private byte[] mPatch = bytes(600 * 1024, 2);

    // ゲーム側のリスナー: 結果を記録し、指定があれば開始時に中断する
    static class Recorder implements AddFileDownloadListener {
        /**
         * When set, onStart stops the download at once, which produces the CANCELED case.
         */
        boolean mStopAtStart;
        /**
         * Null until onComplete runs; downloadWithRecorder settles on it becoming non-null.
         */
        AddFileDownloader.Reason mReason;

        public void onStart(AddFileDownloadOperator iOperator) {
            if (mStopAtStart) iOperator.stopDownload();
        }

        public void onProgress(long iReceivedSize, long iTotalSize) {
        }

        public void onComplete(boolean iIsSuccess, AddFileDownloader.Reason iReason, Object iContext) {
            mReason = iReason;
        }
    }

    private static byte[] bytes(int iSize, long iSeed) {
        byte[] data = new byte[iSize];
        new Random(iSeed).nextBytes(data);
        return data;
    }

    @Before
    public void setUpFiles() {
        // With the right granted, the login flow goes on to the download confirmation instead of
        // the purchase prompt.
        mServer.setRight(true);
        mServer.setMainFile("main.dat", mMain);
        mServer.setPatchFile("patch.dat", mPatch);
    }

    // ゲーム側のリスナーを付けてダウンロードを承諾し、結果を待つ
    private static Recorder downloadWithRecorder(GameActivity iGame, boolean iStopAtStart) {
        Recorder recorder = new Recorder();
        recorder.mStopAtStart = iStopAtStart;
        // The listener is registered before the confirmation is accepted so that it is in place
        // when the download starts.
        iGame.setAddFileDownloadListener(recorder);
        waitMessage(CONFIRM);
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> recorder.mReason != null);
        return recorder;
    }

    private static File file(String iName) {
        return new File(AddFileUtil.getDir() + iName);
    }

    @Test
    public void downloadsBothFilesKeepsThemAndSkipsThemNextTime() throws Exception {
        GameActivity game = launchLoggedIn();
        waitMessage("（ファイルサイズ：2MB）");
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> game.mExecuted);

        String mainPath = InfoManager.getInfoManager().getFullPathAddFileMain();
        assertEquals(file("main.dat").getPath(), new File(mainPath).getPath());
        assertArrayEquals(mMain, Files.readAllBytes(new File(mainPath).toPath()));
        assertArrayEquals(mPatch, Files.readAllBytes(file("patch.dat").toPath()));
        ProgressDialog prog = null;
        // Several dialogs may have been shown; the one whose message starts with the downloading
        // text is kept, and if there are several the last one wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && String.valueOf(shadowOf((ProgressDialog) d).getMessage()).startsWith("ダウンロード中です")) {
                prog = (ProgressDialog) d;
            }
        }
        // The progress maximum counts KB over both files: (1638400 + 614400) / 1024 = 2200.
        assertEquals((mMain.length + mPatch.length) / 1024, prog.getMax());
        assertTrue(prog.getProgress() > 0);

        // Stamping a known modified time and finding it unchanged after a second start proves the
        // kept file was not downloaded again.
        file("main.dat").setLastModified(1000);
        // Cleared so the next settle waits for a new execute call, not the earlier one.
        game.mExecuted = false;
        tapStart(game);
        settle(() -> game.mExecuted);
        assertEquals(1000, file("main.dat").lastModified());
    }

    @Test
    public void cutOffDownloadResumesWithRange() throws Exception {
        // The server drops the first transfer after 700 KB, which falls inside the 1600 KB main
        // file, so a partial .download file is left behind.
        mServer.cutOffOnce(700 * 1024);
        GameActivity game = launchLoggedIn();
        waitMessage(CONFIRM);
        press(AlertDialog.BUTTON_POSITIVE);
        waitMessage(FAILED);
        long partial = file("main.dat.download").length();
        assertTrue(partial > 0 && partial < mMain.length);

        // Dismisses the failure dialog before starting again.
        press(AlertDialog.BUTTON_POSITIVE);
        tapStart(game);
        waitMessage(CONFIRM);
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> game.mExecuted);
        // The retry asks only for the bytes after the partial file; for example, if exactly 700 KB
        // had been kept, the header is bytes=716800-.
        assertTrue(mServer.getRangeHeaders().contains("bytes=" + partial + "-"));
        assertArrayEquals(mMain, Files.readAllBytes(file("main.dat").toPath()));
    }

    @Test
    public void wrongHashFailsWithErrorEtc() throws Exception {
        // The server advertises a hash that the served bytes do not match, so the check after the
        // download fails.
        mServer.setFileHash("0123456789abcdef0123456789abcdef01234567");
        GameActivity game = launchLoggedIn();
        assertEquals(AddFileDownloader.Reason.ERROR_ETC, downloadWithRecorder(game, false).mReason);

        // With no game listener, the library reports the failure itself in a dialog and does not
        // execute the game.
        game.setAddFileDownloadListener(null);
        tapStart(game);
        waitMessage(CONFIRM);
        press(AlertDialog.BUTTON_POSITIVE);
        waitMessage(FAILED);
        assertFalse(game.mExecuted);
    }

    @Test
    public void fileThatFailedItsHashIsFetchedAgainOnTheNextStart() throws Exception {
        GameActivity game = launchLoggedIn();
        waitMessage(CONFIRM);
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> game.mExecuted);

        // 端末から main.dat が消え、次の起動での転送は同じ大きさで 1 バイト違う
        assertTrue(file("main.dat").delete());
        // Same length as mMain but with one bit of byte 1000 flipped, while the advertised hash
        // stays the SHA-1 of the good bytes, so only the hash check can catch it.
        byte[] damaged = mMain.clone();
        damaged[1000] ^= 1;
        mServer.setFileHash(AddFileUtil.toHexString(MessageDigest.getInstance("SHA-1").digest(mMain)));
        mServer.setMainFile("main.dat", damaged);
        assertEquals(AddFileDownloader.Reason.ERROR_ETC, downloadWithRecorder(launchLoggedIn(), false).mReason);

        // Once good bytes are served again, a fresh launch must ask to download once more, which
        // shows the failed file was not kept as finished.
        mServer.setMainFile("main.dat", mMain);
        GameActivity again = launchLoggedIn();
        waitMessage(CONFIRM);
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> again.mExecuted);
        assertArrayEquals(mMain, Files.readAllBytes(file("main.dat").toPath()));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        mServer.removeFiles();
        assertEquals(AddFileDownloader.Reason.ERROR_NOT_FOUND, downloadWithRecorder(launchLoggedIn(), false).mReason);
    }

    @Test
    public void cancelKeepsThePartialFile() throws Exception {
        // Stopping in onStart still leaves some bytes in the .download file and never produces
        // main.dat.
        assertEquals(AddFileDownloader.Reason.CANCELED, downloadWithRecorder(launchLoggedIn(), true).mReason);
        assertTrue(file("main.dat.download").length() > 0);
        assertFalse(file("main.dat").exists());
    }

    @Test
    public void decliningTheDownloadCancelsAuthentication() throws Exception {
        GameActivity game = launchLoggedIn();
        waitMessage(CONFIRM);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(AuthApi.State.APP_END, AuthApi.getState());
        assertNull(dialog());
        assertFalse(file("main.dat.download").exists());
        assertFalse(game.mExecuted);
    }
}
