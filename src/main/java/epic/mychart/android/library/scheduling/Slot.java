package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A slot with an available appointment slot
 */
public class Slot implements IParcelable
{
    //Private members
    private Date date;
    private Date time;
    private int length;
    private ArrayList<SlotAppointment> appointments;

    /**
     * Creates a new empty Slot object
     */
    public Slot()
    {

    }

    /**
     * Creates a new Slot object from the given parcel
     * @param in The Parcel to read
     */
    public Slot(Parcel in)
    {
        // Fields are read in the exact order writeToParcel writes them: date, time, length,
        // appointments. Changing one side alone shifts every later field.
        long millis = in.readLong();
        // writeToParcel stores -1 for a null date, so a non-positive value leaves the field null.
        if(millis > 0)
            date = new Date(millis);
        millis = in.readLong();
        if(millis > 0)
            time = new Date(millis);
        length = in.readInt();
        // Reading into a fresh list means appointments is never null after unparceling, even when
        // zero items were written.
        appointments = new ArrayList<SlotAppointment>();
        in.readTypedList(appointments, SlotAppointment.CREATOR);
    }

    /**
     * Converts a string from a slot's `Date` element to a Date object and saves it to the instance variable `date`
     *
     * @param dateStr The `Date` string
     */
    private void parseDate(String dateStr)
    {
        date = DateUtil.parseDate(dateStr, DateUtil.DateFormatType.SERVER_DATE);
    }

    /**
     * Converts a string from a slot's `Time` element to a Date object and saves it to the instance variable `time`
     *
     * @param timeStr The `Time` string
     */
    private void parseTime(String timeStr)
    {
        time = DateUtil.parseDate(timeStr, DateUtil.DateFormatType.SERVER_TIME);
    }

    /**
     * Converts a string from a slot's `Length` element to an int and saves it to the instance variable `length`
     *
     * @param lengthStr The `Length` string
     */
    private void parseLength(String lengthStr)
    {
        // Non-numeric or empty text throws NumberFormatException, which is unchecked and escapes
        // parseFromXml.
        length = Integer.parseInt(lengthStr);
    }

    /**
     * Returns a ArrayList of SlotAppointment objects corresponding to this Slot
     */
    public ArrayList getAppointments()
    {
        return appointments;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String closingTag) throws IOException, XmlPullParserException
    {
        // Step past the opening tag first, so the loop sees only content up to closingTag.
        int eventType = xpp.next();
        while (XmlParserHelper.isInsideElement(xpp, eventType, closingTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String startTag = XmlParserHelper.getTagName(xpp);
                // nextText consumes the element's text and its end tag. Start tags not listed here
                // are ignored.
                if (startTag.equals("Date"))
                    parseDate(xpp.nextText());
                else if (startTag.equals("Time"))
                    parseTime(xpp.nextText());
                else if (startTag.equals("Length"))
                    parseLength(xpp.nextText());
                else if (startTag.equals("Appointments"))
                    appointments = (ArrayList<SlotAppointment>)XmlParserHelper.parseCollection(xpp, "SlotAppointment", "Appointments", SlotAppointment.class).getList();

            }

            eventType = xpp.next();
        }

        // An absent Appointments element gives an empty list rather than null, so appendXml and
        // writeToParcel can iterate it.
        if(appointments == null)
            appointments = new ArrayList<SlotAppointment>(0);
    }

    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlParserHelper.openTag("Slot"));

        // Writes the same tag names parseFromXml reads: Date, Time, Length, then each appointment
        // inside Appointments.
        sb.append(XmlParserHelper.element("Date", DateUtil.formatDate(null, date, DateUtil.DateFormatType.SERVER_DATE)))
          .append(XmlParserHelper.element("Time", DateUtil.formatDate(null, time, DateUtil.DateFormatType.SERVER_TIME)))
          .append(XmlParserHelper.element("Length", Integer.toString(length)))
          .append(XmlParserHelper.openTag("Appointments"));

        for (SlotAppointment time : appointments)
            time.appendXml(sb);

        sb.append(XmlParserHelper.closeTag("Appointments"));
        sb.append(XmlParserHelper.closeTag("Slot"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        // -1 marks a null date, and the Parcel constructor maps it back to null.
        long millis = date == null ? -1 : date.getTime();
        out.writeLong(millis);
        millis = time == null ? -1 : time.getTime();
        out.writeLong(millis);
        out.writeInt(length);
        out.writeTypedList(appointments);

    }

    public Date getTime() {
        return time;
    }


    public static final Parcelable.Creator<Slot> CREATOR
            = new Parcelable.Creator<Slot>() {
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };
}
