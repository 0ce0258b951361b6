package cn.bratatro.common.component;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a cached or downloaded file after its URI: the MD5 of the URI in lower-case hex, so the
 * same URI always gets the same name.
 */
public class ImageLoaderFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5 and UTF-8.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
