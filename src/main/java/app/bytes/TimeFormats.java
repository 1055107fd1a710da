/*
 * Formats times, dates and temperatures for display. A null date yields a placeholder or an empty
 * string rather than an exception.
 */
package app.bytes;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class TimeFormats {    private static DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private static DateFormat dateTimeFormat = new SimpleDateFormat("dd MMMM 'alle' HH:mm", Locale.getDefault());

    public static String formatTime(Context context, Date date) {
        // A null date shows a placeholder string resource; otherwise the device's 12- or 24-hour
        // setting decides the layout.
        if (date == null) {
            return context.getString(2131755297);
        } else {
            return android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
    }

    public static String formatDateTime(Date date) {
        return date == null ? "" : dateTimeFormat.format(date);
    }

    public static String formatTemperature(double temp) {
        // %.0f rounds half up to whole degrees, so 21.5 gives "22", and Locale.ENGLISH keeps the
        // digits ASCII.
        return String.format(Locale.ENGLISH, "%.0f", temp);
    }

}
