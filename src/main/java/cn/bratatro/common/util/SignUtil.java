/*
 * Turns text, or a package's signing certificate, into a lower-case hexadecimal message digest.
 * Both public methods go through digestHex. It picks the algorithm by its standard name (such as
 * "MD5" or "SHA-256") and returns null for an unknown name instead of throwing.
 */
package cn.bratatro.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests for request signing.
 */
public class SignUtil {

    /**
     * @return the lower-case hex digest of the UTF-8 data, or null for an unknown algorithm
     */
    public static String sign(String data, String algorithm) {
        // Encoding as UTF-8 gives the same digest on every device, whatever the default charset
        // is. Null data throws before any digest is taken.
        return digestHex(data.getBytes(StandardCharsets.UTF_8), algorithm);
    }

    /**
     * @return the hex digest of the package's (first) signing certificate, or null when it has none
     * or is not installed
     */
    @SuppressWarnings("deprecation")
    public static String getFingerprintHexString(Context context, String packageName, String algorithm) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                // Only the first signature is digested, so a package signed with several
                // certificates is identified by that one alone.
                return digestHex(signatures[0].toByteArray(), algorithm);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String digestHex(byte[] bytes, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps the signed byte into 0 to 255, so -1 prints as "ff", and
                // %02x pads 10 to "0a". A 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
