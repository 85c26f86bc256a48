package org.galvivik.podcastarmchairexpert;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the RFC 822 dates of RSS feeds, such as "Tue, 10 Jun 2003 04:00:00 GMT".
 */
public class DateHelper {

    /**
     * Tried in order. The day name is removed before parsing, two- and four-digit years both
     * parse with "yy", and the zone may be a name ("GMT", "EST") or numeric ("+0000"). A date
     * without a zone is taken as GMT.
     */
    private static final String[] PATTERNS = {
            "d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm z",
            "d MMM yy HH:mm Z",
            "d MMM yy HH:mm:ss",
            "d MMM yy HH:mm"
    };

    /**
     * @return the date, or null when the text matches none of the patterns completely
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        // The optional day name adds nothing, so everything up to the comma is dropped.
        int comma = value.indexOf(',');
        if (comma != -1) {
            value = value.substring(comma + 1).trim();
        }
        // RFC 822 also calls GMT "UT".
        if (value.endsWith(" UT")) {
            value = value.substring(0, value.length() - 2) + "GMT";
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
