// Stand-in for the vendor's native bridge (a .so library that is not available here).
// ktkr decrypts with AES/ECB/NoPadding from javax.crypto.
package jp.serialgames.ndk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ParseBridgeIntf {

    // iLength バイトを iKey (32byte) で復号して iOut に書く
    public void ktkr(byte[] iKey, InputStream iIn, OutputStream iOut, long iLength) throws IOException {
        byte[] data = new byte[(int) iLength];
        new DataInputStream(iIn).readFully(data);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(iKey, "AES"));
            iOut.write(cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
