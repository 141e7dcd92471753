// Stand-in for the vendor's native key store (a .so library that is not available here).
// It makes no key: getPublicKey and getFirstKey return null.
package jp.serialgames.ndk;

import android.content.Context;

public class ParseDebris {

    private long mCrc;

    private ParseDebris(long iCrc) {
        mCrc = iCrc;
    }

    public static ParseDebris getInstance(Context iContext, String iName, long iCrc) {
        return new ParseDebris(iCrc);
    }

    public long getCrc() {
        return mCrc;
    }

    public String getPublicKey() {
        return null;
    }

    public String getFirstKey() {
        return null;
    }
}
