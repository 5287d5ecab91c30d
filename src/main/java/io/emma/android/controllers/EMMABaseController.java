package io.emma.android.controllers;

/**
 * Base of the feature controllers: holds the owning controller, through which they reach each
 * other. Controllers built with the no-arg constructor hold null.
 */
public abstract class EMMABaseController {

    private EMMAController emmaController;

    public EMMABaseController() {
    }

    public EMMABaseController(EMMAController emmaController) {
        this.emmaController = emmaController;
    }

    public EMMAController getEMMAController() {
        return emmaController;
    }
}
