/*
 * Runs one pass through the SDK from a single screen. onCreate tracks an event, logs a user in,
 * builds and tracks a two-line order, then asks for a banner. The activity is the listener for
 * every callback. Each callback appends one labelled line to received. askForUserInfo starts the
 * user-info lookup on demand.
 */
package io.emma.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solvalio.android.eMMaBannerInterface;

import io.emma.android.EMMA;
import io.emma.android.interfaces.EMMAUserInfoInterface;

import org.json.JSONObject;

import java.util.Collections;

/** The example app's one screen: tracks an event, logs a user in, places an order, asks for a banner. */
public class ExampleActivity extends Activity implements EMMAUserInfoInterface, eMMaBannerInterface {
    /**
     * Public so a polling caller can read it. Every callback adds one line such as "banner shown:
     * true" followed by a newline, so a caller can search it for the label.
     */
    public final StringBuilder received = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        EMMA emma = EMMA.getInstance();
        emma.trackEvent("example_opened", Collections.singletonMap("screen", "home"));
        emma.loginUser("customer-1", "customer-1@example.org");
        // The price of 30 equals the two products added next: 2 × 10 plus 1 × 10. The coupon and
        // attributes are null. Passing this makes the activity current.
        emma.startOrder(this, "order-1", "customer-1", 30f, "EUR", null, null);
        emma.addProduct("sku-1", "Mug", 2f, 10f);
        emma.addProduct("sku-2", "Tea", 1f, 10f);
        emma.trackOrder(this);
        emma.checkForBanner(this, this);
    }

    public void askForUserInfo() {
        EMMA.getInstance().getUserInfo(this);
    }

    @Override
    public void onBannerShow(boolean shown) {
        received.append("banner shown: ").append(shown).append('\n');
    }

    @Override
    public void OnGetUserID(int id) {
        received.append("user id: ").append(id).append('\n');
    }

    @Override
    public void OnGetUserInfo(JSONObject info) {
        received.append("user info: ").append(info).append('\n');
    }
}
