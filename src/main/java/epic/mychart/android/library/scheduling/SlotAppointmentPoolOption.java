package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlParserHelper;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The item that is actually scheduled
 */
public class SlotAppointmentPoolOption implements IParcelable
{
    //Private Members
    private int line;
    private String visitTypeId;
    private Date date;
    private Date time;
    private int length;
    /**
     * Final and set in both constructors. parseFromXml fills this instance in place instead of
     * replacing it.
     */
    private final Resource resource;

    /**
     * Creates an empty `SlotAppointmentPoolOption` object
     */
    public SlotAppointmentPoolOption()
    {
        resource = new Resource();
    }

    /**
     * Converts a string from a slot appointment pool option's `Line` element to an int and saves it to the instance variable `line`
     * @param xml The `Line` string
     */
    private void parseLine(String xml)
    {
        // Unlike Length, a bad Line value does not abort the parse. It becomes -1.
        try
        {
            line = Integer.parseInt(xml);
        }
        catch (NumberFormatException e)
        {
            line = -1;
        }
    }

    /**
     * Converts a string from a slot appointment pool option's `Date` element to a date and saves it to the instance variable `date`
     * @param xml The `Date` string
     */
    private void parseDate(String xml)
    {
        date = DateUtil.parseDate(xml, DateUtil.DateFormatType.SERVER_DATE);
    }

    /**
     * Converts a string from a slot appointment pool option's `Time` element to a date and saves it to the instance variable `time`
     * @param xml The `Time` string
     */
    private void parseTime(String xml)
    {
        time = DateUtil.parseDate(xml, DateUtil.DateFormatType.SERVER_TIME);
    }

    /**
     * Converts a string from a slot appointment pool option's `Length` element to an int and saves it to the instance variable `length`
     * @param xml The `Length` string
     */
    private void parseLength(String xml)
    {
        // Non-numeric or empty text throws NumberFormatException, which escapes parseFromXml
        // uncaught.
        length = Integer.parseInt(xml);
    }

    /**
     * Sets the `visitTypeId` instance variable
     * @param value The new Visit Type ID
     */
    private void setVisitTypeId(String value)
    {
        visitTypeId = value;
    }

    public Resource getResource()
    {
        return resource;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String closingTag) throws IOException, XmlPullParserException
    {
        // There is no fallback after this loop, so visitTypeId, date and time stay null when their
        // elements are absent.
        int eventType = xpp.next();
        while (XmlParserHelper.isInsideElement(xpp, eventType, closingTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String startTag = XmlParserHelper.getTagName(xpp);
                if (startTag.equals("Line"))
                    parseLine(xpp.nextText());
                else if (startTag.equals("VisitTypeID"))
                    setVisitTypeId(xpp.nextText());
                else if (startTag.equals("Date"))
                    parseDate(xpp.nextText());
                else if (startTag.equals("Time"))
                    parseTime(xpp.nextText());
                else if (startTag.equals("Length"))
                    parseLength(xpp.nextText());
                else if (startTag.equals("Resource"))
                {
                    // The nested element is parsed by resource itself, with "Resource" as its
                    // closing tag.
                    resource.parseFromXml(xpp, "Resource");
                }
            }

            eventType = xpp.next();
        }
    }

    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlParserHelper.openTag("SlotAppointmentPoolOption"));

        // Writes the same tag names parseFromXml matches, with the Resource element last.
        sb.append(XmlParserHelper.element("Line", Integer.toString(line)));
        sb.append(XmlParserHelper.element("VisitTypeID", visitTypeId));
        sb.append(XmlParserHelper.element("Date", DateUtil.formatDate(null, date, DateUtil.DateFormatType.SERVER_DATE)))
          .append(XmlParserHelper.element("Time", DateUtil.formatDate(null, time, DateUtil.DateFormatType.SERVER_TIME)))
          .append(XmlParserHelper.element("Length", Integer.toString(length)));
        resource.appendXml(sb);

        sb.append(XmlParserHelper.closeTag("SlotAppointmentPoolOption"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        // Order must match the Parcel constructor: line, visitTypeId, date, time, length,
        // resource.
        out.writeInt(line);
        out.writeString(visitTypeId);
        // -1 marks a null date. For the date, the Parcel constructor treats any negative value as null.
        long millis = date == null ? -1 : date.getTime();
        out.writeLong(millis);
        millis = time == null ? Long.MIN_VALUE : time.getTime();
        out.writeLong(millis);
        out.writeInt(length);
        out.writeParcelable(resource, i);
    }

    public SlotAppointmentPoolOption(Parcel in)
    {
        line = in.readInt();
        visitTypeId = in.readString();
        long millis = in.readLong();
        // A value of 0 (the epoch) is kept as a date. Only negative values, such as the -1 written
        // for null, leave it null.
        if (millis >= 0)
            date = new Date(millis);
        millis = in.readLong();
        if (millis != Long.MIN_VALUE)
            time = new Date(millis);
        length = in.readInt();
        // The class loader lets the Parcel instantiate Resource when reading it back.
        resource = in.readParcelable(Resource.class.getClassLoader());
    }

    public static final Parcelable.Creator<SlotAppointmentPoolOption> CREATOR
            = new Parcelable.Creator<SlotAppointmentPoolOption>() {
        public SlotAppointmentPoolOption createFromParcel(Parcel in) {
            return new SlotAppointmentPoolOption(in);
        }

        public SlotAppointmentPoolOption[] newArray(int size) {
            return new SlotAppointmentPoolOption[size];
        }
    };
}
