package com.melvarel.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Fragment used to display an HTML page by its category.
 * Fragment allows to implement a multi-panes user interface.
 *
 */
public class SMInAppContentHtmlFragment extends SMInAppContentFragment {

    /**
     * Create a new instance of a <code>SMInAppContentHtmlFragment</code> for a specified category and a infinite number of retrieved messages.
     * This fragment displays HTML messages only.
     * The following lines of code show how you can use <code>SMInAppContentHtmlFragment</code> in your activities:
     *
     * <pre>
     * // Display the HTML fragment:
     * SMInAppContentHtmlFragment smMessagesFragment = SMInAppContentHtmlFragment.newInstance(category);
     * getFragmentManager().beginTransaction().add(android.R.id.content, smMessagesFragment).commit();
     * </pre>
     *
     * @param category The category for which this fragment will display messages.
     * @return The fragment displaying the specified category of messages.
     */
    public static SMInAppContentHtmlFragment newInstance(String category) {
        // A count of -1 means no limit on the number of messages.
        return newInstance(category, -1);
    }

    /**
     * Create a new instance of a <code>SMInAppContentHtmlFragment</code> for a specified category and a number of retrieved content.
     * This fragment displays HTML content only.
     * The following lines of code show how you can use <code>SMInAppContentHtmlFragment</code> in your activities:
     *
     * <pre>
     * // Display the HTML fragment:
     * SMInAppContentHtmlFragment smMessagesFragment = SMInAppContentHtmlFragment.newInstance(category, 2);
     * getFragmentManager().beginTransaction().add(android.R.id.content, smMessagesFragment).commit();
     * </pre>
     *
     * @param category The category for which this fragment will display messages.
     * @param count The number of retrieved messages.
     * @return The fragment displaying the specified category of messages.
     */
    public static SMInAppContentHtmlFragment newInstance(String category, int count) {
        SMInAppContentHtmlFragment fragment = null;
        try{
            if(category == null){
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }
            // Valid counts are -1 or any positive number; 0 and values below -1 are rejected with
            // a null return.
            if(count < -1 || count == 0){
                SMLog.d("SM_SDK", "Argument 'count' is invalid");
                return null;
            }
            fragment = new SMInAppContentHtmlFragment();
            initFragment(fragment, SMContentType.Html, category, count);
        } catch(Exception e) {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }
        // Returns null if initFragment threw, since the log-and-continue path still reaches here.
        return fragment;
    }

    /*default*/ IACHtmlLayoutAdapter createAdapter(int id, ArrayList<SMInAppContent> messages){
        return new IACHtmlLayoutAdapter(id, messages);
    }

    /*default*/ LinearLayoutManager createLayoutManager(Context context){
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    /**
     * Builds a vertical list with one adapter row per HTML content of this fragment.
     */
    @Override
    /*default*/ View createView(LayoutInflater inflater, ViewGroup container){
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_recycler_view, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.sm_inappcontent_recycler_view);
        RecyclerView.LayoutManager layoutManager = createLayoutManager(getActivity());
        RecyclerView.Adapter adapter = createAdapter(this.getId(), this.contents);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Tells the RecyclerView that content changes do not alter its own size, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);

        return view;
    }

    /**
     * A new adapter replaces the old one so the list reflects the current contents.
     */
    @Override
    /*default*/ void loadContent(View view){
        RecyclerView recyclerView = view.findViewById(R.id.sm_inappcontent_recycler_view);
        RecyclerView.Adapter adapter = createAdapter(this.getId(), this.contents);
        recyclerView.setAdapter(adapter);
    }
}
