/*
 * Holds the title, body, id, custom properties and kind shared by pushes, in-app messages and
 * in-app contents, and parses their UTC timestamps into epoch milliseconds.
 */
package com.melvarel.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

abstract class BaseMessage {
    enum LogicalType { push, inAppMessage, inAppContent }

    String title = "";
    String body = "";
    String messageId = "";
    Hashtable<String, String> customProperties = null;
    /**
     * New messages count as push unless a subclass or caller sets another kind.
     */
    LogicalType logicalType = LogicalType.push;

    /**
     * Parses a UTC timestamp with milliseconds and a literal Z into epoch milliseconds. A null or
     * unparseable string is logged and yields 0, so callers can treat 0 as "no date".
     */
    protected long parseDate(String dateString) {
        Date date = null;
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // A new formatter is built on each call, so concurrent calls share no SimpleDateFormat
        // state. The fixed locale keeps parsing independent of the device's language.
        SimpleDateFormat dateConverter = new SimpleDateFormat(dateFormat, Locale.UK);
        dateConverter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            date = dateConverter.parse(dateString);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Date could not be parsed", e);
        }

        return date != null ? date.getTime() : 0;
    }
}
