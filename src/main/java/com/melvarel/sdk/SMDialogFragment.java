/*
 * Shows an in-app message as an alert dialog sized to three quarters of the screen width.
 * newInstance stores the message in the fragment arguments, and onCreateDialog reads it back,
 * inflates the layout and fills the title and body. It then lays out buttons in rows whose size
 * comes from computeButtonsPerRow and the width left inside the window. onResume resizes the
 * window to the same fraction, and onDismiss announces the dismissal through a local broadcast and
 * the observer manager. Without an attached activity the dialog is created with no content and
 * getScreenWidth returns zero.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Dialog fragment displaying an {@link InternalInAppMessage}
 */
public class SMDialogFragment extends DialogFragment {

    /**
     * Fraction of the screen width used both for the window in onResume and for the button width
     * budget; on a 1080 px wide screen the window is 810 px.
     */
    private final float SCREEN_WIDTH_PERCENTAGE = 0.75f;

    /**
     * Argument key shared by newInstance and onCreateDialog; the message travels as a Serializable
     * inside the fragment arguments.
     */
    private static final String NOTIFICATION_ARGUMENT = "Notification";
    /**
     * Created on first use by getButtonFactory and reused afterwards.
     */
    private ButtonFactory buttonFactory;

    /**
     * Filled from the arguments in onCreateDialog and null until then.
     */
    InternalInAppMessage notification;

    /**
     * Use this rather than the constructor, because onCreateDialog populates nothing unless the
     * message is in the arguments.
     */
    public static SMDialogFragment newInstance(InternalInAppMessage notification) {
        SMDialogFragment smDialog = new SMDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(NOTIFICATION_ARGUMENT, notification);
        smDialog.setArguments(args);

        return smDialog;
    }

    /**
     * The scrolling movement method lets a body longer than the text view be scrolled inside it.
     */
    void populateMessage(View container, InternalInAppMessage notification) {
        TextView message = container.findViewById(R.id.sm_dialog_message);
        message.setText(notification.body);
        message.setVerticalScrollBarEnabled(true);
        message.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * A null or empty title hides both the title view and the divider below it, so no blank header
     * or stray line remains.
     */
    void populateTitle(View container, InternalInAppMessage notification) {
        TextView title = container.findViewById(R.id.sm_dialog_title);
        String smTitle = notification.title;
        if (smTitle != null && !smTitle.equals("")) {
            title.setText(notification.title);
        } else {
            title.setVisibility(View.GONE);
            container.findViewById(R.id.sm_dialog_upper_divider).setVisibility(View.GONE);
        }

    }


    AlertDialog.Builder createAlertDialogBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    /**
     * Creates the factory once and caches it in the field, so every call returns the same
     * instance.
     */
    ButtonFactory getButtonFactory() {
        if (buttonFactory == null)
            buttonFactory = new ButtonFactory();

        return buttonFactory;

    }

    LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(
                // width & height
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Width of the default display in pixels; with no activity the Point keeps its zero default,
     * so the result and every width derived from it is 0.
     */
    float getScreenWidth() {
        Point displaySize = new Point();
        if (getActivity() != null)
            getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
        return displaySize.x;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = createAlertDialogBuilder();

        Context context = getActivity();
        if (context != null) {

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();

            // contentView stays null if inflation throws; the builder then has no view, and the
            // population steps below are skipped, leaving an empty dialog.
            View contentView = null;
            try {
                contentView = layoutInflater.inflate(R.layout.fragment_smdialog_material, null);
                builder.setView(contentView);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);

            }

            // This first dialog is only used to read the decor view padding for the button width
            // budget; the dialog returned is a second create call on the same builder.
            AlertDialog alert = builder.create();
            Window window = alert.getWindow();
            View decorView = null;
            if (window != null)
                decorView = window.getDecorView();

            Bundle args = getArguments();
            if (args != null) {
                notification = (InternalInAppMessage) args.getSerializable(NOTIFICATION_ARGUMENT);

                if (contentView != null) {
                    try {
                        populateTitle(contentView, notification);
                        populateMessage(contentView, notification);
                        if (decorView != null) {
                            // Buttons get the window width minus the decor padding: a 1080 px
                            // screen with 24 px padding per side gives 810 - 48 = 762 px. No
                            // buttons are laid out when there is no decor view.
                            populateButtons(contentView, notification, getScreenWidth() * SCREEN_WIDTH_PERCENTAGE - decorView.getPaddingLeft() - decorView.getPaddingRight());
                        }
                    } catch (Exception e) {
                        // A failure while filling views is logged, and the partly filled dialog is
                        // still returned.
                        SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);
                    }
                }
            }
        }

        Dialog dialog = builder.create();
        if (getContext() != null) {
            // The rounded background is looked up by resource name at run time; getIdentifier
            // returns 0 when the app has no such drawable, and the default window background is
            // then kept.
            int id = getContext().getResources().getIdentifier("sm_dialog_rounded_corner", "drawable", getContext().getPackageName());
            if (id != 0) {
                dialog.getWindow().setBackgroundDrawableResource(id);
            }
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The broadcast and the observer event go out before the superclass handles the dismissal;
        // observers receive null, so the event only signals that a dismissal happened.
        Intent intent = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        SMLocalBroadcastManager.sendBroadcast(getActivity(), intent);
        SMManager.getInstance().getObserverManager().getDismissedMessageEvent().postValue(null);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            // Height wraps the content, and the width uses the same 0.75 fraction as the button
            // budget; this runs before super.onResume.
            if (window != null)
                window.setLayout((int) (getScreenWidth() * SCREEN_WIDTH_PERCENTAGE), LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        super.onResume();
    }

    StyleHelper getStyleHelper(){
        return new StyleHelper();
    }

    LinearLayout createButtonRow(){
        return new LinearLayout(getActivity(), null);

    }

    /**
     * Arranges the buttons in horizontal rows inside the button container, styling each from the
     * dialog button style; returns without adding anything when the fragment has no activity.
     */
    void populateButtons(View contentView, InternalInAppMessage notification, float availableWidth) {
        Resources res = getResources();
        ButtonFactory buttonFactory = getButtonFactory();

        Activity parentActivity = getActivity();
        if (parentActivity == null)
            return;

        SMNotificationButton[] buttons = notification.buttons;
        // A message without buttons still gets one button: the OK label, the simple action and "#"
        // as its id.
        if (buttons == null || buttons.length == 0) {
            buttons = new SMNotificationButton[1];
            buttons[0] = new SMNotificationButton();
            buttons[0].action = SMLinkAction.simple;
            buttons[0].id = "#";
            buttons[0].label = res.getString(R.string.button_ok);

        }

        LinearLayout buttonContainer = contentView.findViewById(R.id.sm_dialog_button_container);
        LinearLayout buttonRow = null;


        StyleHelper styleHelper = getStyleHelper();

        // Row width comes from the row style's layout_width and falls back to wrap content; weight
        // 1 lets rows share the container's free space.
        LinearLayout.LayoutParams buttonRowLayoutParams = new LinearLayout.LayoutParams(
                styleHelper.getLayoutDimension(parentActivity, android.R.attr.layout_width, R.style.Melvarel_Dialog_ButtonRow, ViewGroup.LayoutParams.WRAP_CONTENT),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );


        // One params object is shared by every button, so the margins set in any iteration apply
        // to all buttons.
        LinearLayout.LayoutParams buttonLayoutParams = createButtonLayoutParams();

        buttonRowLayoutParams.weight = 1.0f;

        int buttonPerRow = computeButtonsPerRow(buttonFactory, buttons, availableWidth);

        for (int i = 0; i < buttons.length; ++i) {
            // A new row starts at every multiple of buttonPerRow, for example at indexes 0 and 3
            // with 3 per row; with one per row no rows are made and buttons go straight into the
            // container.
            if (i % buttonPerRow == 0 && buttonPerRow > 1) {
                buttonRow = createButtonRow();
                buttonRow.setLayoutParams(buttonRowLayoutParams);
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                buttonRow.setGravity(Gravity.BOTTOM);

                buttonContainer.addView(buttonRow);
            }

            Button button = buttonFactory.createButton(parentActivity, R.layout.sm_dialog_button, parentActivity.getLayoutInflater(),
                    buttons[i], notification, this);

            // A uniform layout_margin from the style takes precedence; otherwise each side is
            // looked up on its own.
            int margin = styleHelper.getDimensionPixelSize(parentActivity, android.R.attr.layout_margin, R.style.Melvarel_Dialog_Button, 0);
            if (margin != 0)
             buttonLayoutParams.setMargins(margin, margin, margin, margin);
            else {
                // On API 17 and later start and end margins are tried first; left and right are
                // used when those are zero or the platform is older.
                int start = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    start = styleHelper.getDimensionPixelSize(parentActivity, android.R.attr.layout_marginStart, R.style.Melvarel_Dialog_Button, 0);
                if (start == 0)
                    start = styleHelper.getDimensionPixelSize(parentActivity, android.R.attr.layout_marginLeft, R.style.Melvarel_Dialog_Button, 0);

                int end = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    end = styleHelper.getDimensionPixelSize(parentActivity, android.R.attr.layout_marginEnd, R.style.Melvarel_Dialog_Button, 0);
                if (end == 0)
                    end = styleHelper.getDimensionPixelSize(parentActivity, android.R.attr.layout_marginRight, R.style.Melvarel_Dialog_Button, 0);

                int top = styleHelper.getDimensionPixelSize(parentActivity, android.R.attr.layout_marginTop, R.style.Melvarel_Dialog_Button, 0);
                int bottom = styleHelper.getDimensionPixelSize(parentActivity, android.R.attr.layout_marginBottom, R.style.Melvarel_Dialog_Button, 0);
                // Margins are only applied when at least one side is nonzero, so an unstyled
                // button keeps the default margins of the params.
                if (start != 0 || top != 0 || end != 0 || bottom != 0)
                    buttonLayoutParams.setMargins(start, top, end, bottom);
            }

            button.setLayoutParams(buttonLayoutParams);

            button.setMaxLines(2);

            // buttonRow stays null until a row is created, which only happens with more than one
            // button per row.
            if (buttonRow != null) {
                buttonRow.addView(button);
            } else {
                buttonContainer.addView(button);
            }
        }
    }

    /**
     * Returns how many buttons fit side by side, or 0 when there is no activity.
     */
    int computeButtonsPerRow(ButtonFactory buttonFactory, SMNotificationButton[] buttons, float availableWidth) {
        int buttonPerRow = 0;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            float[] maxButtonWidth = buttonFactory.getButtonMaxWidths(getActivity(), R.layout.sm_dialog_button,
                    getActivity().getLayoutInflater(), availableWidth, buttons,
                    R.style.Melvarel_Dialog_ButtonContainer,
                    R.style.Melvarel_Dialog_Button);
            // When the second value from the factory exceeds the first, each button gets its own
            // row.
            if (maxButtonWidth[1] > maxButtonWidth[0]) {
                buttonPerRow = 1;
            } else {
                // Otherwise as many as fit: availableWidth 762 and entry 1 of 240 give floor(3.17)
                // = 3 per row.
                buttonPerRow = (int) Math.floor(availableWidth / maxButtonWidth[1]);
            }
        }
        return buttonPerRow;
    }


}
