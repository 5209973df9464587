/*
 * Builds notification buttons from SMNotificationButton data, measures the widths needed to lay
 * them out, and runs a button's action when it is clicked. A button from createButton calls
 * onButtonClick on click and then dismisses the given dialog. onButtonClick reports a click event
 * unless the id is "#", performs the action through DeviceManager, and finally announces the click
 * through a local broadcast and an observer value. The create and get helpers return a fresh
 * instance, or the SMManager singleton, on each use.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Hashtable;

class ButtonFactory {
    DeviceManager createDeviceManager() {
        return new DeviceManager();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    StyleHelper createStyleHelper() {
        return new StyleHelper();
    }

    public Button createButton(final Context applicationContext, int baseStyle, LayoutInflater inflater,
                               final SMNotificationButton data, final BaseMessage message, final DialogFragment alert) {
        // Inflated with no parent, so the caller decides where to add it. The view id comes from
        // the hash of the data id, so buttons with equal ids get the same view id.
        Button button = (Button) inflater.inflate(baseStyle, null);
        button.setId(data.id.hashCode());
        button.setText(data.label);

        // The click action runs before the dismissal, so the dialog is still showing while the
        // event is sent and the action starts.
        button.setOnClickListener(view -> {
            onButtonClick(applicationContext, data, message);

            if (alert != null) {
                alert.dismiss();
            }
        });

        return button;
    }

    WebServiceManager createWebServiceManager() {
        return new WebServiceManager();
    }

    /**
     * Returns two widths. Index 0 is half the available width after the category style's margins
     * and padding; index 1 is the widest label plus 35, plus the label style's padding and margin.
     */
    public float[] getButtonMaxWidths(Context applicationContext, int baseStyle, LayoutInflater inflater,
                                              float maxWidth, SMNotificationButton[] buttons, int classCategory,
                                              int classLabel) {
        StyleHelper styleHelper = createStyleHelper();
        // A throwaway button of the same style supplies a Paint with that style's text size and
        // font, so measureText matches the real buttons.
        Button measuringButton = (Button)inflater.inflate(baseStyle, null);
        Paint paint = measuringButton.getPaint();

        float widthCategory = 0;
        float widthLabel = 0;

        float[] widths = new float[2];

        int categoryPadding = styleHelper.getAttributeValue(applicationContext, android.R.attr.padding, classCategory, 0);
        int categoryPaddingLeft = styleHelper.getAttributeValue(applicationContext, android.R.attr.paddingLeft, classCategory, 0);
        int categoryPaddingRight = styleHelper.getAttributeValue(applicationContext, android.R.attr.paddingRight, classCategory, 0);

        int categoryMargin = styleHelper.getAttributeValue(applicationContext, android.R.attr.layout_margin, classCategory, 0);
        int categoryMarginLeft = styleHelper.getAttributeValue(applicationContext, android.R.attr.layout_marginLeft, classCategory, 0);
        int categoryMarginRight = styleHelper.getAttributeValue(applicationContext, android.R.attr.layout_marginRight, classCategory, 0);

        int labelPadding = styleHelper.getAttributeValue(applicationContext, android.R.attr.padding, classLabel, 0);
        int labelPaddingLeft = styleHelper.getAttributeValue(applicationContext, android.R.attr.paddingLeft, classLabel, 0);
        int labelPaddingRight = styleHelper.getAttributeValue(applicationContext, android.R.attr.paddingRight, classLabel, 0);

        int labelMargin = styleHelper.getAttributeValue(applicationContext, android.R.attr.layout_margin, classLabel, 0);
        int labelMarginLeft = styleHelper.getAttributeValue(applicationContext, android.R.attr.layout_marginLeft, classLabel, 0);
        int labelMarginRight = styleHelper.getAttributeValue(applicationContext, android.R.attr.layout_marginRight, classLabel, 0);

        // A nonzero uniform margin or padding takes precedence over the left/right pair. For
        // example, maxWidth 1000 with margin 10, and padding 0 with left 5 and right 15, gives
        // 1000 - 20 - 20 = 960, which is then halved to 480.
        widthCategory = maxWidth - (categoryMargin > 0 ? categoryMargin * 2 : categoryMarginLeft + categoryMarginRight) - (categoryPadding > 0 ? categoryPadding * 2 : categoryPaddingLeft + categoryPaddingRight);
        widthCategory = widthCategory / 2;

        for (SMNotificationButton button : buttons) {
            // A fixed 35 is added to each measured label. With no buttons, widthLabel stays 0
            // until padding and margin are added.
            float widthComputed = paint.measureText(button.label) + 35;

            if (widthComputed > widthLabel) {
                widthLabel = widthComputed;
            }
        }

        // Example: a widest label measuring 100 becomes 135. A label padding of 8 adds 16, and a
        // margin of 0 with left 2 and right 3 adds 5, for a total of 156.
        widthLabel += (labelPadding > 0 ? labelPadding * 2 : labelPaddingLeft + labelPaddingRight);
        widthLabel += (labelMargin > 0 ? labelMargin * 2 : labelMarginLeft + labelMarginRight);

        widths[0] = widthCategory;
        widths[1] = widthLabel;

        return widths;
    }

    public void onButtonClick(Context applicationContext, SMNotificationButton data, BaseMessage message) {
        WebServiceManager webServiceManager = createWebServiceManager();
        DeviceManager deviceManager = createDeviceManager();

        // An id of "#" sends no click event, but the action and the SMEventButtonClicked broadcast
        // below still happen.
        if (!data.id.equals("#")) {
            SMEvent clickEvent = createButtonClickEvent(data.id, data.label, message.messageId, message.logicalType, message.customProperties, data.data);
            webServiceManager.sendEvent(applicationContext, clickEvent);
        }

        // url and deeplink share one handler. rateApp without a value opens the store page for
        // this app's own package. broadcastEvent uses the value as a local broadcast action and
        // also posts it to the event observer. Any other action does nothing here.
        switch(data.action) {
            case url:
            case deeplink:
                deviceManager.openUrl(applicationContext, data.value);
                break;
            case mail:
                deviceManager.sendMail(applicationContext, data.value);
                break;
            case phone:
                deviceManager.callPhone(applicationContext, data.value);
                break;
            case rateApp:
                if (data.value != null && !data.value.equals("")) {
                    deviceManager.openAppStore(applicationContext, data.value);
                } else {
                    deviceManager.openAppStore(applicationContext, applicationContext.getPackageName());
                }

                break;
            case externalApp:
                deviceManager.openExternalApp(applicationContext, data.value);
                break;
            case passbook:
                deviceManager.openPassbook(applicationContext, data.value);
                break;
            case sms:
                deviceManager.sendSms(applicationContext, data.value);
                break;
            case broadcastEvent:
                Intent intent = new Intent(data.value);
                SMLog.i("SM_SDK", "Sending broadcast " + data.value);
                SMLocalBroadcastManager.sendBroadcast(applicationContext, intent);
                getSMManager().getObserverManager().getEventEvent().postValue(data.value);
                break;
            default:
                break;
        }

        // Sent for every click, after the action, and carries the whole button data.
        Intent intent = new Intent("SMEventButtonClicked");
        intent.putExtra("SMDataButton", data);
        SMLog.i("SM_SDK", "Sending broadcast SMEventButtonClicked");
        SMLocalBroadcastManager.sendBroadcast(applicationContext, intent);
        getSMManager().getObserverManager().getClickedButtonEvent().postValue(data);
    }

    SMEventButtonClick createButtonClickEvent(String buttonId, String buttonLabel, String messageId,
                                              BaseMessage.LogicalType logicalType,
                                              Hashtable<String, String> customProperties,
                                              Hashtable<String, String> data) {
        return new SMEventButtonClick(buttonId, buttonLabel, messageId, logicalType, customProperties, data);
    }
}
