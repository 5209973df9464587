/*
 * RecyclerView adapter that renders in-app contents as cards holding a title, an HTML body and up
 * to two link buttons. onCreateViewHolder inflates a card and records the parent width, and
 * onBindViewHolder fills the card, asking the ButtonFactory to measure the link labels so it can
 * set the button row orientation. After binding it reports the content as displayed to the
 * SMInAppContentFragment found under containerId in the hosting activity, when one is there.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class IACHtmlLayoutAdapter extends RecyclerView.Adapter<IACHtmlLayoutAdapter.IACHtmlViewHolder> {
    /**
     * The list is held by reference, so any change to it needs the matching notify call to keep
     * getItemCount in step.
     */
    ArrayList<SMInAppContent> contents;
    /**
     * Id of the fragment container looked up on each bind to report displayed content.
     */
    int              containerId;
    private ButtonFactory buttonFactory;

    public IACHtmlLayoutAdapter(int containerId, ArrayList<SMInAppContent> contents) {
        this.contents = contents;
        this.containerId = containerId;
    }

    LayoutInflater getInflater(Context context){
        return LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Created on first use and reused for every later bind.
     */
    ButtonFactory getButtonFactory(){
        if(buttonFactory == null)
            buttonFactory = new ButtonFactory();

        return buttonFactory;
    }

    @Override
    public void onBindViewHolder(final IACHtmlViewHolder holder, int position) {
        final SMInAppContent content = contents.get(position);
        // The item view's context must be a FragmentActivity, or this cast throws
        // ClassCastException.
        final FragmentActivity activity = (FragmentActivity) holder.itemView.getContext();
        SMInAppContentFragment fragment = (SMInAppContentFragment) activity.getSupportFragmentManager().findFragmentById(containerId);

        holder.title.setText(content.title);
        // The one-argument Html.fromHtml is the only form before API 24 and is deprecated from it
        // on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            holder.body.setText(Html.fromHtml(content.body));
        } else {
            holder.body.setText(Html.fromHtml(content.body, Html.FROM_HTML_MODE_LEGACY));
        }
        // Holders are recycled, so both buttons are hidden first; otherwise a card with fewer
        // links would keep a previous card's buttons.
        holder.firstButton.setVisibility(View.GONE);
        holder.secondButton.setVisibility(View.GONE);
        if(content.links != null) {
            final ButtonFactory factory = getButtonFactory();
            // default has no break and falls into case 1: with two or more links both buttons are
            // wired, with exactly one only the first, and links past the second are not shown.
            switch (content.links.length) {
                case 0:
                    break;
                default:
                    // When the second of the two values the factory returns is larger, the buttons
                    // are stacked vertically; otherwise they share one row.
                    float[] maxSize = factory.getButtonMaxWidths(activity, R.layout.sm_iac_link, activity.getLayoutInflater(), holder.width, content.links, R.style.Melvarel_InAppContents_Html_CardLinkContainer, R.style.Melvarel_InAppContents_Html_CardLink);
                    if (maxSize[1] > maxSize[0])
                        holder.buttonContainer.setOrientation(LinearLayout.VERTICAL);
                    else
                        holder.buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

                    holder.secondButton.setVisibility(View.VISIBLE);
                    holder.secondButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // New listeners are set on each bind and capture this bind's content,
                            // so a recycled holder never fires for an earlier item.
                            factory.onButtonClick(activity, content.links[1], content);
                        }
                    });
                    holder.secondButton.setText(content.links[1].label);
                case 1:
                    holder.firstButton.setVisibility(View.VISIBLE);
                    holder.firstButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            factory.onButtonClick(activity, content.links[0], content);
                        }
                    });
                    holder.firstButton.setText(content.links[0].label);
            }

        }
        // This runs on every bind, so an item scrolled back into view is reported again.
        if(fragment != null)
            fragment.onContentDisplayed(content);
    }

    @Override
    public IACHtmlViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // width is the parent's width when the holder is created and is 0 if the RecyclerView has
        // not been laid out yet.
        return createViewHolder(getInflater(viewGroup.getContext()).inflate(R.layout.iac_html_card_layout, viewGroup, false),viewGroup.getWidth());
    }

    IACHtmlViewHolder createViewHolder(View rowView, int width){
        return new IACHtmlViewHolder(rowView,width);
    }

    /**
     * Looks up the card's views once at creation so binding does no view lookups; the constructor
     * casts itemView to CardView, so the layout root must be one.
     */
    static class IACHtmlViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView body;
        int width;
        LinearLayout buttonContainer;
        Button firstButton;
        Button secondButton;

        public IACHtmlViewHolder(View itemView, int width) {
            super(itemView);
            CardView cardView = (CardView)itemView;

            title = itemView.findViewById(R.id.sm_iac_html_title);
            body = itemView.findViewById(R.id.sm_iac_html_body);
            this.width = width;

            buttonContainer = itemView.findViewById(R.id.sm_iac_html_button_container);
            firstButton = itemView.findViewById(R.id.sm_iac_html_first_button);
            secondButton = itemView.findViewById(R.id.sm_iac_html_second_button);
        }
    }
}
