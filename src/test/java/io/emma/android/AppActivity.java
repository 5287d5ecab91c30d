package io.emma.android;

import android.app.Activity;

/** The app's screen in tests. */
public class AppActivity extends Activity {
}
