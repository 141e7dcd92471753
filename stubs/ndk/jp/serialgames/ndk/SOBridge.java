// Stand-in for the vendor's native bridge (a .so library that is not available here).
// execWww decodes nothing: it returns its argument unchanged.
package jp.serialgames.ndk;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;

public class SOBridge {

    private static SOBridge sInstance = new SOBridge();

    // 文字列をそのまま返す (復号しない)
    public static String execWww(String iStr) {
        return iStr;
    }

    public static SOBridge getSOBridge() {
        return sInstance;
    }

    // ストリーム全体の Adler-32
    public long pillows(InputStream iIn) throws IOException {
        Adler32 adler = new Adler32();
        byte[] buf = new byte[8192];
        int size;
        while ((size = iIn.read(buf)) > 0) {
            adler.update(buf, 0, size);
        }
        return adler.getValue();
    }
}
