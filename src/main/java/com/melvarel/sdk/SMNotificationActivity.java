package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Opened by a tap on a notification: hands the push to the SDK and closes once the dialog of the
 * message, if it showed one, is gone.
 */
public class SMNotificationActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before handleIntent so that the dialog being destroyed, once the user
        // dismisses it, finishes the activity. With false, fragments nested in other fragments are
        // not reported.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                finishWhenNothingShown();
            }
        }, false);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    void handleIntent(Intent intent) {
        SMManager.getInstance().checkAndDisplayMessage(intent, this);
        // Runs the dialog transaction now so findFragmentByTag can see it; otherwise the activity
        // would finish before the dialog is added.
        getSupportFragmentManager().executePendingTransactions();
        finishWhenNothingShown();
    }

    /**
     * Finishes only while no fragment tagged "dialog" is attached; a shown dialog keeps the
     * activity open until it is destroyed.
     */
    void finishWhenNothingShown() {
        if (getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            finish();
        }
    }
}
