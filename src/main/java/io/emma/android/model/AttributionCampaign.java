package io.emma.android.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Kept in a file between the deep link and the next request that carries it. A null expiry never
 * expires.
 */
public class AttributionCampaign implements Serializable {
    private static final long serialVersionUID = 1L;

    private String hashSource;
    private boolean reTargeting;
    private Date expiry;

    public AttributionCampaign(String hashSource, boolean reTargeting, Date expiry) {
        this.hashSource = hashSource;
        this.reTargeting = reTargeting;
        this.expiry = expiry;
    }

    public String getHashSource() {
        return hashSource;
    }

    public boolean isReTargeting() {
        return reTargeting;
    }

    public boolean isExpired() {
        return expiry != null && expiry.before(new Date());
    }
}
