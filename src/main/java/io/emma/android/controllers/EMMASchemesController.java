package io.emma.android.controllers;

import java.util.List;

/**
 * This class holds the schemes URL information
 */
public class EMMASchemesController {


    private List<String> schemesUrl;

    public void setSchemesUrl(List<String> schemesUrl) {
        this.schemesUrl = schemesUrl;
    }

    public List<String> getSchemesUrl() {
        return this.schemesUrl;
    }


}
