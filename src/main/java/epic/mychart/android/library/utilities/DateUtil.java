package epic.mychart.android.library.utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The SDK's date helpers: display formats in the app's current locale. */
public final class DateUtil {
    public enum DateFormatStringType {
        /** Month (abbreviated) and day, e.g. "Mar 5" or "5 Mar". */
        MONTH_DATE_SHORT("MMMd");

        private final String skeleton;

        DateFormatStringType(String skeleton) {
            this.skeleton = skeleton;
        }
    }

    private DateUtil() {
    }

    public static DateFormat getDateFormat(DateFormatStringType type) {
        Locale locale = LocaleUtil.getCurrentLocale();
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, type.skeleton), locale);
    }
}
