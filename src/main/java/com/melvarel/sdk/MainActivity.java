package com.melvarel.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the activities that show a message: reads the message from the intent, shows its title
 * in the action bar and its buttons in the action bar's menu.
 */
abstract class MainActivity extends Activity {

    InternalInAppMessage inAppMessage;
    Menu menu;

    int enabledIconColor = Color.WHITE;
    int disabledIconColor = Color.GRAY;

    ButtonFactory createButtonFactory() {
        return new ButtonFactory();
    }

    /**
     * Calls super.onCreate itself, so subclasses call this from onCreate instead of
     * super.onCreate.
     */
    void setupActivity(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // Null when the intent has no "Notification" extra; the screen then shows no title and no
        // buttons.
        inAppMessage = (InternalInAppMessage) getIntent().getSerializableExtra("Notification");
        setupContent();
    }

    void setupContent() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (inAppMessage != null) {
                actionBar.setTitle(inAppMessage.title);
            }
        }
    }

    void applyConfiguration(Configuration newConfig) {
        // Subclasses route onConfigurationChanged here instead of calling super themselves.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each button of the message becomes an item of the menu, its index as item id.
     */
    boolean onCreateOptionsMenu(Menu menu, int menuRes) {
        // Kept so the menu can be changed after it is created.
        this.menu = menu;
        getMenuInflater().inflate(menuRes, menu);

        if (inAppMessage != null && inAppMessage.buttons != null) {
            for (int i = 0; i < inAppMessage.buttons.length; i++) {
                // The item id is the button's index, which handleMenuAction maps back to the
                // button.
                menu.add(Menu.NONE, i, Menu.NONE, inAppMessage.buttons[i].label)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return true;
    }

    /**
     * Runs the action of the button whose item was selected; other items do nothing.
     */
    void handleMenuAction(int itemId) {
        // Ids outside 0 to buttons.length - 1, such as the resource ids of inflated items, do
        // nothing.
        if (inAppMessage != null && inAppMessage.buttons != null && itemId >= 0 && itemId < inAppMessage.buttons.length) {
            createButtonFactory().onButtonClick(this, inAppMessage.buttons[itemId], inAppMessage);
        }
    }

    boolean handleOptionsItem(MenuItem item) {
        // The base handling, used for items that are not buttons.
        return super.onOptionsItemSelected(item);
    }
}
