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
 * Represents a reservation for a slot
 */
public class SlotAppointment implements IParcelable
{
    private int index;
    private ArrayList<SlotAppointmentPool> pools;

    /**
     * Create a new empty SlotAppointment object
     */
    public SlotAppointment()
    {

    }

    /**
     * Converts a string from a slot appointment's Index element to an int and saves it to the instance variable `index`
     *
     * @param xml The Index string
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
                else if (startTag.equals("Pools"))
                    pools = (ArrayList<SlotAppointmentPool>)XmlParserHelper.parseCollection(xpp, "SlotAppointmentPool", "Pools", SlotAppointmentPool.class).getList();

            }

            eventType = xpp.next();
        }

        // An absent Pools element gives an empty list rather than null, so appendXml and
        // writeToParcel can iterate it.
        if(pools == null)
            pools = new ArrayList<SlotAppointmentPool>(0);
    }

    /**
     * Returns a ArrayList of SlotAppointmentPool objects corresponding to this SlotAppointment
     */
    public ArrayList getPools()
    {
        return pools;
    }

    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlParserHelper.openTag("SlotAppointment"));

        sb.append(XmlParserHelper.element("Index", Integer.toString(index)))
          .append(XmlParserHelper.openTag("Pools"));

        for (SlotAppointmentPool pool : pools)
            pool.appendXml(sb);

        sb.append(XmlParserHelper.closeTag("Pools"));
        sb.append(XmlParserHelper.closeTag("SlotAppointment"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        // Order must match the Parcel constructor: index first, then pools.
        out.writeInt(index);
        out.writeTypedList(pools);

    }

    /**
     * Creates a new SlotAppointment object from the given parcel
     * @param in The Parcel to read
     */
    public SlotAppointment(Parcel in)
    {
        index = in.readInt();
        // A fresh list is filled here, so pools is never null after unparceling.
        pools = new ArrayList<SlotAppointmentPool>();
        in.readTypedList(pools, SlotAppointmentPool.CREATOR);
    }

    public static final Parcelable.Creator<SlotAppointment> CREATOR
            = new Parcelable.Creator<SlotAppointment>() {
        public SlotAppointment createFromParcel(Parcel in) {
            return new SlotAppointment(in);
        }

        public SlotAppointment[] newArray(int size) {
            return new SlotAppointment[size];
        }
    };
}
