package signin;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads signin.properties, the accounts the Weibo and QQ sign-in stand-ins sign in.
 */
public class SignInSetting {

    /** Returns the value of key, or "" when the setting or the key is missing. */
    public static String get(Context context, String key) {
        Properties properties = new Properties();
        try (InputStream in = context.getClassLoader().getResourceAsStream("signin.properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty(key, "").trim();
    }
}
