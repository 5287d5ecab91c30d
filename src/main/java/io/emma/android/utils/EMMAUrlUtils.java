package io.emma.android.utils;

public class EMMAUrlUtils {
    public static boolean isWebAddress(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) return true;
        else return false;
    }
}
