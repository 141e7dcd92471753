/*
 * Static helpers for reading a stream into a string, random integers in a range, MD5 and SHA-256
 * hex digests, hex conversion both ways, and opening a URL in an outside app. The stream, SHA-256
 * and browser helpers log their failures and give back an empty string, null or nothing. getMD5
 * and the hex parsers let their exceptions reach the caller.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

// 雑多なユーティリティ
public class Misc {

    private static final Random sRandom = new Random();

    // ストリームを文字列に (null は "")
    public static String inputStreamToString(InputStream iIn, String iCharset) {
        if (iIn == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int size;
            // The loop runs until read signals end of stream. This method never closes iIn; that
            // stays with the caller.
            while ((size = iIn.read(buf)) > 0) {
                bos.write(buf, 0, size);
            }
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it also ends in an empty string.
            return bos.toString(iCharset);
        } catch (IOException e) {
            LogAdapter.e(e);
            return "";
        }
    }

    // iFrom 以上 iTo 以下の乱数コード
    public static int genRangeCode(int iFrom, int iTo) {
        // Both ends are inclusive: genRangeCode(3, 5) calls nextInt(3) and returns 3, 4 or 5. If
        // iTo is below iFrom, the bound is zero or negative and nextInt throws
        // IllegalArgumentException.
        return iFrom + sRandom.nextInt(iTo - iFrom + 1);
    }

    public static String getMD5(String iStr) throws NoSuchAlgorithmException {
        // The string is hashed as UTF-8 and returned as 32 lowercase, zero-padded hex digits.
        return toHex(MessageDigest.getInstance("MD5").digest(iStr.getBytes(StandardCharsets.UTF_8)), true);
    }

    // 失敗時は null
    public static String getSHA256(String iStr) {
        return sha256(iStr, true);
    }

    // 旧OS向け: 1byteごとの0埋めをしない
    public static String getSHA256ForLegacyOSVer(String iStr) {
        // Without padding, each byte below 0x10 prints as one digit. The result can then be
        // shorter than 64 characters and differ from getSHA256 for the same input.
        return sha256(iStr, false);
    }

    private static String sha256(String iStr, boolean iPadding) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(iStr.getBytes(StandardCharsets.UTF_8)), iPadding);
        } catch (NoSuchAlgorithmException e) {
            LogAdapter.e(e);
            return null;
        }
    }

    // 16進文字列 (iPadding: 1byteごとに0埋め)
    public static String toHex(byte[] iBytes, boolean iPadding) {
        StringBuilder sb = new StringBuilder();
        for (byte b : iBytes) {
            // Masking with 0xff turns a signed byte such as -1 into 255, giving ff rather than
            // ffffffff.
            String hex = Integer.toHexString(b & 0xff);
            // Example: byte 0x0a gives a; with padding it becomes 0a.
            if (iPadding && hex.length() < 2) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String iHex) {
        // Two characters make one byte, e.g. "0aff" gives {0x0a, 0xff}. An odd trailing character
        // is ignored, and a non-hex pair throws NumberFormatException.
        byte[] result = new byte[iHex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(iHex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    // iLength に満たない分は0で埋める
    public static byte[] hexToBytesWithPadding(String iHex, int iLength) {
        byte[] bytes = hexToBytes(iHex);
        // Bytes stay at the front and the tail is zero-filled, e.g. ("0aff", 4) gives 0a ff 00 00.
        // Input already longer than iLength is kept whole.
        byte[] result = new byte[Math.max(iLength, bytes.length)];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    // 外部ブラウザで開く
    public static void callBrowser(Context iContext, String iUrl) {
        // A null URL is swapped for an empty string before parsing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(iUrl == null ? "" : iUrl));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            iContext.startActivity(intent);
        } catch (Exception e) {
            // When no app can open the URL, the exception is logged and the call just returns.
            LogAdapter.e(e);
        }
    }
}
