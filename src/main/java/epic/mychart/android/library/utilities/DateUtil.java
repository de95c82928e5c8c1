package epic.mychart.android.library.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/** The SDK's date helpers: day boundaries and display formats. */
public final class DateUtil {
    public enum DateFormatType {
        MEDIUM_DATE_AND_TIME,
        DATETIME
    }

    private DateUtil() {
    }

    public static boolean isSameDay(Date a, Date b) {
        return getStartOfDay(a).equals(getStartOfDay(b));
    }

    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfDay(date));
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    public static String formatDate(Context context, Date date, DateFormatType type) {
        int dateStyle = type == DateFormatType.MEDIUM_DATE_AND_TIME ? DateFormat.MEDIUM : DateFormat.SHORT;
        return DateFormat.getDateTimeInstance(dateStyle, DateFormat.SHORT).format(date);
    }
}
