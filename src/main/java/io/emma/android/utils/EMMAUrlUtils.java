package io.emma.android.utils;

public class EMMAUrlUtils {
    public static boolean isWebAddress(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
