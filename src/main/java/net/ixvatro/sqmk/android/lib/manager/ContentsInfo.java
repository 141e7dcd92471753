/*
 * Value object describing one app for the library. The domain, group id, id, bin id, version and
 * contents type are fixed by the constructor and have only getters. The key is the one mutable
 * field: it stays null until setKey is called.
 */
package net.ixvatro.sqmk.android.lib.manager;

// アプリ(コンテンツ)の情報。ライブラリを使うアプリが作る
public class ContentsInfo {

    public enum ContentsType {
        REGULAR, TRIAL_REGULAR, TRIAL_FREE, TRIAL_ANYONE
    }

    private String mDomain;     // host:port
    private String mGroupId;
    private String mId;
    private String mBinId;
    private int mVersion;
    private ContentsType mType;
    /**
     * Not set by the constructor, so getKey returns null until setKey has been called.
     */
    private String mKey;

    public ContentsInfo(String iDomain, String iGroupId, String iId, String iBinId, int iVersion, ContentsType iType) {
        mDomain = iDomain;
        mGroupId = iGroupId;
        mId = iId;
        mBinId = iBinId;
        mVersion = iVersion;
        mType = iType;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getId() {
        return mId;
    }

    public String getBinId() {
        return mBinId;
    }

    public int getVersion() {
        return mVersion;
    }

    public ContentsType getType() {
        return mType;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String iKey) {
        mKey = iKey;
    }
}
