/*
 * Static helpers for the add-file folder under the app's external files directory and for the
 * saved details of two files, main and patch. Each file's name, digest and ETag are three entries
 * in the default shared preferences under a common key prefix. File paths join the folder with the
 * saved name. Every call takes its context from InfoManager.getInfoManager(), so that manager must
 * already exist.
 */
package net.ixvatro.sqmk.android.lib.addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.utils.Misc;

// 追加データの保存先と、ファイルごとの情報 (名前、ハッシュ、ETag)
public class AddFileUtil {

    private static final String DIR_NAME = "addfile/";
    private static final String PREF_MAIN = "__ixvatro_addfile_main";
    private static final String PREF_PATCH = "__ixvatro_addfile_patch";

    // 保存したファイルの情報 (値は null にならない)
    public static class AddFileInfo {
        public String name = "";
        public String digest = "";
        public String etag = "";
    }

    private static Context getContext() {
        return InfoManager.getInfoManager().getContext();
    }

    // 外部ストレージのアプリ用フォルダ + addfile/
    public static String getDir() {
        // Ends with a slash, so callers append a bare file name.
        return getContext().getExternalFilesDir(null) + "/" + DIR_NAME;
    }

    public static void createDir() {
        new File(getDir()).mkdirs();
    }

    // ファイルサイズ (なければ 0)
    public static long getFileSize(String iName) {
        // File.length returns 0 for a missing file, so a missing file and an empty one look the
        // same.
        return new File(getDir() + iName).length();
    }

    // 保存先の空き容量
    public static long getFreeSize() {
        return getContext().getExternalFilesDir(null).getUsableSpace();
    }

    public static String toHexString(byte[] iBytes) {
        return Misc.toHex(iBytes, true);
    }

    private static AddFileInfo readInfo(String iKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        AddFileInfo info = new AddFileInfo();
        // Missing keys read as empty strings, so an AddFileInfo from here never holds null.
        info.name = prefs.getString(iKey + ".name", "");
        info.digest = prefs.getString(iKey + ".digest", "");
        info.etag = prefs.getString(iKey + ".etag", "");
        return info;
    }

    private static void writeInfo(String iKey, AddFileInfo iInfo) {
        // All three keys go into one synchronous commit, so they are written together before this
        // returns.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(iKey + ".name", iInfo.name)
                .putString(iKey + ".digest", iInfo.digest)
                .putString(iKey + ".etag", iInfo.etag)
                .commit();
    }

    public static AddFileInfo readMainAddFileInfo() {
        return readInfo(PREF_MAIN);
    }

    public static void writeMainAddFileInfo(AddFileInfo iInfo) {
        writeInfo(PREF_MAIN, iInfo);
    }

    public static AddFileInfo readPatchAddFileInfo() {
        return readInfo(PREF_PATCH);
    }

    public static void writePatchAddFileInfo(AddFileInfo iInfo) {
        writeInfo(PREF_PATCH, iInfo);
    }

    public static String getMainFilePath() {
        // With no saved name this is just the folder path.
        return getDir() + readMainAddFileInfo().name;
    }

    public static String getPatchFilePath() {
        return getDir() + readPatchAddFileInfo().name;
    }
}
