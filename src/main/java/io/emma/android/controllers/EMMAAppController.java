package io.emma.android.controllers;

import android.content.res.Resources;

import io.emma.android.utils.EMMAUtils;

/**
 * Screen facts of the app that the overlays need.
 */
public class EMMAAppController extends EMMABaseController {

    public EMMAAppController(EMMAController emmaController) {
        super(emmaController);
    }

    /**
     * Height in pixels of the system status bar, 0 when the platform has none.
     */
    public int getStatusBarHeight() {
        Resources resources = getEMMAController().getApplicationContext().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Whether the current activity shows the status bar, that is, is not full screen.
     */
    public boolean appHaveStatusBar() {
        return !EMMAUtils.isFullScreen(getEMMAController().getCurrentActivity());
    }
}
