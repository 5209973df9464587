package com.melvarel.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Base of the fragments that show the In-App contents of one category: reads the contents when its
 * view is made, and again when new contents arrive.
 */
public abstract class SMInAppContentFragment extends Fragment {

    private static final String ARGUMENT_TYPE = "Type";
    private static final String ARGUMENT_CATEGORY = "Category";
    private static final String ARGUMENT_COUNT = "Count";

    ArrayList<SMInAppContent> contents = new ArrayList<>();

    private ButtonFactory buttonHandler;

    /**
     * Kept in the arguments rather than fields, so they survive when the fragment is recreated.
     */
    static void initFragment(SMInAppContentFragment fragment, SMContentType type, String category, int count) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TYPE, type);
        args.putString(ARGUMENT_CATEGORY, category);
        args.putInt(ARGUMENT_COUNT, count);
        fragment.setArguments(args);
    }

    /**
     * Makes the view of the fragment from its contents.
     */
    abstract View createView(LayoutInflater inflater, ViewGroup container);

    /**
     * Shows the contents again in the view already made.
     */
    abstract void loadContent(View view);

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * Made lazily, one per fragment.
     */
    ButtonFactory getButtonHandler() {
        if (buttonHandler == null) {
            buttonHandler = new ButtonFactory();
        }
        return buttonHandler;
    }

    boolean hasContent() {
        return contents != null && !contents.isEmpty();
    }

    void readContents() {
        Bundle args = requireArguments();
        // A count of -1 returns every matching content.
        contents = getSMManager().getInAppContents(args.getString(ARGUMENT_CATEGORY),
                (SMContentType) args.getSerializable(ARGUMENT_TYPE), args.getInt(ARGUMENT_COUNT));
    }

    /**
     * A content shown in the fragment counts as seen.
     */
    void onContentDisplayed(SMInAppContent content) {
        getSMManager().setInAppContentAsSeen(content);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before createView, which builds the view from the contents.
        readContents();
        return createView(inflater, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view's lifecycle, so observing stops when the view is destroyed. The counts
        // are ignored, and every change triggers a full re-read.
        getSMManager().getObserverManager().observeInAppContents(getViewLifecycleOwner(), counts -> {
            readContents();
            loadContent(view);
        });
    }
}
