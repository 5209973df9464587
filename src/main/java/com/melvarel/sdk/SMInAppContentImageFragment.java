package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Fragment used to display an image by its category.
 * Fragment allows to implement a multi-panes user interface.
 *
 */
public class SMInAppContentImageFragment extends SMInAppContentFragment implements View.OnTouchListener {

    /**
     * Create a new instance of a <code>SMInAppContentImageFragment</code> for a specified category.
     * This fragment retrieve only one content with <code>SMContentType.Image</code> media type.
     * The following lines of code show how you can use <code>SMInAppContentImageFragment</code> in your activities:
     *
     * <pre>
     * // Display the image fragment:
     * SMInAppContentImageFragment smMessagesFragment = (SMInAppContentImageFragment) getSupportFragmentManager()
     * .findFragmentByTag("SM_IMAGE_FRAGMENT");
     * if (smMessagesFragment == null) {
     * smMessagesFragment = SMInAppContentImageFragment.newInstance(category);
     *  getSupportFragmentManager().beginTransaction().add(R.id.main_message_container, smMessagesFragment, "SM_IMAGE_FRAGMENT").commit();
     * }
     * </pre>
     *
     * @param category The category for which this fragment will display 1 message.
     * @return The fragment displaying the specified category of messages.
     */
    public static SMInAppContentImageFragment newInstance(String category) {
        // Always asks for a single content of type Image.
        SMInAppContentImageFragment fragment = null;
        try{
            if(category == null){
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }
            fragment = new SMInAppContentImageFragment();
            initFragment(fragment, SMContentType.Image, category, 1);
        } catch(Exception e) {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }
        return fragment;
    }

    @Override
    /*default*/ View createView(LayoutInflater inflater, ViewGroup container){
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);
        // Only the first content is shown; with none, the inflated layout is returned empty.
        if (hasContent()) {
            SMInAppContent content = contents.get(0);
            SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
            // A downloaded bitmap is shown in the native ImageView and the web view is hidden;
            // otherwise the body is loaded as an image in the web view.
            if(content.image != null){
                ImageView imageView = view.findViewById(R.id.sm_inappcontent_image_view);
                webView.setVisibility(View.GONE);
                imageView.setImageBitmap(content.image);
                imageView.setVisibility(ImageView.VISIBLE);
                imageView.setOnTouchListener(this);
            } else {
                webView.loadImage(content.body);
                webView.setOnTouchListener(this);
            }
            onContentDisplayed(content);
        }
        return view;
    }

    /**
     * A tap, ending on ACTION_UP, opens the first link only. Returning true consumes every touch
     * event, including the ones before ACTION_UP.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (hasContent()) {
                SMInAppContent content = contents.get(0);
                if (content.links != null && content.links.length > 0) {
                    getButtonHandler().onButtonClick(getActivity(), content.links[0], content);
                }
            }
        }
        return true;
    }

    /**
     * Always reloads through the web view from the body, even when a downloaded bitmap exists:
     * the web view, which createView may have hidden for a bitmap, takes the place of the image.
     */
    @Override
    /*default*/ void loadContent(View view){
        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
        if (hasContent()) {
            SMInAppContent content = contents.get(0);
            if(content != null){
                view.findViewById(R.id.sm_inappcontent_image_view).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.setOnTouchListener(this);
                webView.loadImage(content.body);
                onContentDisplayed(content);
            }
        }
    }
}
