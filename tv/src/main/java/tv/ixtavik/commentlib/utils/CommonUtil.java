/*
 * Derives a daily licence token by signing the SDK version name with HMAC-SHA256, using today's
 * date text as the key, and checkKey accepts only an exact match. The token changes whenever the
 * device's local date does, since getData reads the default clock and time zone.
 */
package tv.ixtavik.commentlib.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tv.ixtavik.commentlib.BuildConfig;

/**
 * 许可证令牌工具
 */
public class CommonUtil {

    /**
     * 当天日期文字，如 2026-12-15
     */
    public static String getData() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * HMAC-SHA256 of content under key, as lower-case hex.
     */
    public static String encrypt(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two hex digits, so the 32-byte MAC gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only for today's token of this SDK version.
     */
    public static boolean checkKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return key.equals(encrypt(BuildConfig.VERSION_NAME, getData()));
    }
}
