package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Appointment pool in a SlotAppointment
 */
public class SlotAppointmentPool implements IParcelable
{
    private int index;
    private ArrayList<SlotAppointmentPoolOption> options;

    /**
     * Creates a new empty SlotAppointmentPool object
     */
    public SlotAppointmentPool()
    {

    }

    /**
     * Converts a string from a slot appointment pool's "Index" element to an int and saves it to the instance variable `index`
     *
     * @param xml The "Index" string
     */
    private void parseIndex(String xml)
    {
        // Non-numeric or empty text throws NumberFormatException, which escapes parseFromXml
        // uncaught.
        index = Integer.parseInt(xml);
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String closingTag) throws IOException, XmlPullParserException
    {
        // Step past the opening tag, so the loop reads only the children of closingTag.
        int eventType = xpp.next();
        while (XmlParserHelper.isInsideElement(xpp, eventType, closingTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String startTag = XmlParserHelper.getTagName(xpp);
                if (startTag.equals("Index"))
                    parseIndex(xpp.nextText());
                else if (startTag.equals("Options"))
                    options = (ArrayList<SlotAppointmentPoolOption>)XmlParserHelper.parseCollection(xpp, "SlotAppointmentPoolOption", "Options", SlotAppointmentPoolOption.class).getList();
            }

            eventType = xpp.next();
        }

        // An absent Options element gives an empty list rather than null, so appendXml and
        // writeToParcel can iterate it.
        if(options == null)
            options = new ArrayList<SlotAppointmentPoolOption>(0);
    }

    /**
     * Returns a ArrayList of SlotAppointmentPoolOption objects corresponding to this SlotAppointmentPool
     */
    public ArrayList getOptions()
    {
        return options;
    }

    public void appendXml(StringBuilder sb)
    {
        // The tag names written here must stay in step with the ones parseFromXml matches: Index
        // and Options.
        sb.append(XmlParserHelper.openTag("SlotAppointmentPool"));
        //Here we append the index
        sb.append(XmlParserHelper.element("Index", Integer.toString(index)))
        //Here we append the starting `Options` tag
          .append(XmlParserHelper.openTag("Options"));

        //Here we recursively append all of the `SlotAppointmentPoolOption` options this slot appointment pool contains
        for (SlotAppointmentPoolOption option : options)
            option.appendXml(sb);

        //Here we append the closing `Options` tag and the closing `SlotAppointmentPool` tag
        sb.append(XmlParserHelper.closeTag("Options"));
        sb.append(XmlParserHelper.closeTag("SlotAppointmentPool"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        // Order must match the Parcel constructor: index first, then options.
        out.writeInt(index);
        out.writeTypedList(options);

    }

    /**
     * Create a SlotAppointmentPool from the given parcel
     * @param in The Parcel to read from
     */
    public SlotAppointmentPool(Parcel in)
    {
        index = in.readInt();
        // A fresh list is filled here, so options is never null after unparceling.
        options = new ArrayList<SlotAppointmentPoolOption>();
        in.readTypedList(options, SlotAppointmentPoolOption.CREATOR);
    }

    public static final Parcelable.Creator<SlotAppointmentPool> CREATOR
            = new Parcelable.Creator<SlotAppointmentPool>() {
        public SlotAppointmentPool createFromParcel(Parcel in) {
            return new SlotAppointmentPool(in);
        }

        public SlotAppointmentPool[] newArray(int size) {
            return new SlotAppointmentPool[size];
        }
    };
}
