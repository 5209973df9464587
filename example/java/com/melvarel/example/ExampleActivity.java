/*
 * Enables In-App messages with a refresh every minute, places the HTML In-App contents of the
 * "news" category over the whole screen, and sends one custom event carrying the screen name. All
 * three steps run once, when the activity is created.
 */
package com.melvarel.example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.melvarel.sdk.SMEvent;
import com.melvarel.sdk.SMInAppContentHtmlFragment;
import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMManager;

import java.util.Hashtable;

/**
 * The app's screen: enables in-app messages, shows the "news" in-app contents and sends one event.
 */
public class ExampleActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SMManager.getInstance().enableInAppMessages(SMInAppRefreshType.Minutely);

        // android.R.id.content is the activity's root content view, so the fragment needs no
        // layout of its own.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SMInAppContentHtmlFragment.newInstance("news"))
                .commit();

        Hashtable<String, String> data = new Hashtable<>();
        data.put("screen", "home");
        SMManager.getInstance().sendSMEvent(new SMEvent("example_opened", data, null));
    }
}
