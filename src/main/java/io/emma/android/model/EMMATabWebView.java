/*
 * Activity that shows a URL in an EMMAWebView, optionally below a top bar whose layout resource id
 * arrives in the "topBar" extra. It reads url, onBack and promoId from the launching intent. When
 * an onBack handler was passed, the back button calls that handler instead of the default
 * behavior.
 */
package io.emma.android.model;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvalio.android.eMMaOnBackInterface;

import io.emma.android.messaging.EMMAWebView;
import io.emma.android.utils.EMMALog;

public class EMMATabWebView extends FragmentActivity {

    private eMMaOnBackInterface onBack;
    private final int communicationId = 3;
    private String promoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras; without them getExtras() returns null and this
        // line throws NullPointerException.
        String url = getIntent().getExtras().getString("url");

        if(getIntent().getExtras().containsKey("onBack")){
            // The stored extra is cast directly, so anything that is not an eMMaOnBackInterface
            // throws ClassCastException.
            this.onBack = (eMMaOnBackInterface)getIntent().getExtras().get("onBack");
        }

        this.promoId = getIntent().getStringExtra("promoId");

        EMMAWebView wv = new EMMAWebView(this);
        wv.update(url,true);

        LinearLayout container = null;
        View view = null;

        // With a top bar, the inflated layout sits above the web view in a vertical LinearLayout
        // that fills the screen; otherwise the web view alone becomes the content.
        if(getIntent().getExtras().containsKey("topBar")){
            container = new LinearLayout(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(layoutParams);
            container.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater inflater = LayoutInflater.from(this);
            // The extra is cast to Integer, so it must hold a layout resource id stored as an int.
            View tb = inflater.inflate((Integer)getIntent().getExtras().get("topBar"), null);
            container.addView(tb);
            container.addView(wv);

            view = container;
        } else {
            view = wv;
        }

        setContentView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The custom handler receives this activity and fully replaces default back handling, so
        // the activity only finishes if the handler finishes it.
        if(this.onBack!=null){
            EMMALog.d("Custom back method");
            this.onBack.onBack(this);
        } else {
            super.onBackPressed();
        }
    }

}
