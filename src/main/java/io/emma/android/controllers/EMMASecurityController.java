/*
 * Decides whether a url may be opened, as a single shared instance. A url passes if no whitelist
 * is set, if it is null or empty, if its host is one of the built-in domains or a subdomain of
 * one, or if it starts with a whitelist entry whose host, when it has one, equals the url's host.
 * Hosts are compared in lower case.
 */
package io.emma.android.controllers;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EMMASecurityController {

    private static EMMASecurityController INSTANCE = new EMMASecurityController();

    private List<String> whitelist;

    private List<String> emmaDomains = Arrays.asList("sdk-vendor.example", "vendor-solutions.example", "vendor-links.example");

    public static EMMASecurityController getInstance() {
        return INSTANCE;
    }

    private EMMASecurityController() {
    }

    /**
     * For a listed domain d, a host of exactly d or ending in ".d" passes; a host like "xd" does
     * not, because of the leading dot.
     */
    private Boolean checkEMMADomain(String url) {
        String host = getHost(url);
        if (host == null) {
            return false;
        }
        for (String domain : emmaDomains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the url has no host or fails to parse; lowercased with a fixed locale so
     * comparisons don't depend on the device language.
     */
    private String getHost(String url) {
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? null : host.toLowerCase(Locale.US);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void setWhitelist(List<String> urls) {
        this.whitelist = urls;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    public Boolean urlInWhitelist(String url) {
        if (whitelist == null || url == null || url.equals("")) return true;
        if (checkEMMADomain(url)) return true;
        for (String urlWhitelisted : whitelist) {
            String host = getHost(urlWhitelisted);
            if (url.startsWith(urlWhitelisted) && (host == null || host.equals(getHost(url)))) {
                return true;
            }
        }
        return false;
    }

}
