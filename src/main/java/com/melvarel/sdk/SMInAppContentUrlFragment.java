package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Fragment used to display a web page by its category.
 * Fragment allows to implement a multi-panes user interface.
 *
 */
public class SMInAppContentUrlFragment extends SMInAppContentFragment {

    /**
     * Create a new instance of a <code>SMInAppContentUrlFragment</code> for a specified category.
     * This fragment retrieve only one content with <code>SMContentType.Url</code> media type.
     * The following lines of code show how you can use <code>SMInAppContentUrlFragment</code> in your activities:
     *
     * <pre>
     * // Display the URL fragment:
     * SMInAppContentUrlFragment smMessagesFragment = (SMInAppContentUrlFragment) getSupportFragmentManager()
     * .findFragmentByTag("SM_URL_FRAGMENT");
     * if (smMessagesFragment == null) {
     * smMessagesFragment = SMInAppContentUrlFragment.newInstance(category);
     *  getSupportFragmentManager().beginTransaction().add(R.id.main_message_container, smMessagesFragment, "SM_URL_FRAGMENT").commit();
     * }
     * </pre>
     *
     * @param category The category for which this fragment will display 1 message.
     * @return The fragment displaying the specified category of messages.
     */
    public static SMInAppContentUrlFragment newInstance(String category) {
        // Always asks for a single content of type Url.
        SMInAppContentUrlFragment fragment = null;
        try{
            if(category == null){
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }
            fragment = new SMInAppContentUrlFragment();
            initFragment(fragment, SMContentType.Url, category, 1);
        } catch(Exception e) {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }
        return fragment;
    }

    /*default*/ WebChromeClient createChromeClient(){
        return new WebChromeClient();
    }

    @Override
    /*default*/ View createView(LayoutInflater inflater, ViewGroup container){
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

        // CHECK IF THERE IS AT LEAST ONE CONTENT
        if (hasContent()) {
            SMInAppContent content = contents.get(0);
            SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
            webView.setWebChromeClient(createChromeClient());
            // JavaScript is turned on so the loaded page can run its scripts.
            webView.getSettings().setJavaScriptEnabled(true);
            // The body of a Url content is the address to navigate to.
            webView.loadUrl(content.body);
            onContentDisplayed(content);
        }
        return view;
    }

    @Override
    /*default*/ void loadContent(View view){
        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
        if (hasContent()) {
            SMInAppContent content = contents.get(0);
            webView.loadUrl(content.body);
            onContentDisplayed(content);
        }
    }
}
