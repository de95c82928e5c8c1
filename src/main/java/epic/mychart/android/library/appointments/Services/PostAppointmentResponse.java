/*
 * Holds the reply to posting an appointment: two flags and a CSN string, filled either from an XML
 * response by parse or from a Parcel. writeToParcel writes the two flags as a two-element boolean
 * array and then the string. The Parcel constructor reads them back in that same order, so the two
 * methods must change together.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PostAppointmentResponse implements IParcelable
{
    // <Success />
    private boolean success;

    public void setSuccess(boolean success) { this.success = success; }

    public boolean isSuccess() { return success; }

    // <DidTimeout />
    private boolean didTimeout;

    public boolean isDidTimeout() { return didTimeout; }

    public void setDidTimeout(boolean didTimeout) { this.didTimeout = didTimeout; }

    // <CSN />
    private String csn;

    public String getCsn() { return csn; }

    public void setCsn(String csn) { this.csn = csn; }

    @Override
    public void parse(XmlPullParser parser, String endTagName) throws IOException, XmlPullParserException
    {
        // Steps off the current event before looping. The loop then runs until XmlParserHelper
        // reports the parser has left endTagName, and any unrecognised child tag is passed over.
        parser.next();
        while (XmlParserHelper.isInsideElement(parser,parser.getEventType(),endTagName))
        {
            if(parser.getEventType() == XmlPullParser.START_TAG)
            {
                String curName = XmlParserHelper.getTagName(parser);    // will never be null since we're on an XML_START_TAG
                if(curName.equalsIgnoreCase("CSN"))
                {
                    setCsn(parser.nextText());
                }
                else if(curName.equalsIgnoreCase("DidTimeout"))
                {
                    // Boolean.valueOf gives true only for "true" in any letter case, so text such
                    // as "1" or "yes" becomes false.
                    setDidTimeout(Boolean.valueOf(parser.nextText()));
                }
                else if (curName.equalsIgnoreCase("Success"))
                {
                    setSuccess(Boolean.valueOf(parser.nextText()));
                }
            }
            // After nextText the parser rests on the element's end tag, so this step moves it to
            // the next sibling or to the closing tag.
            parser.next();
        }
    }


    public PostAppointmentResponse()
    {
    }


    public PostAppointmentResponse(Parcel in)
    {
        // Must hold exactly two slots to match the array written in writeToParcel, with success
        // first and didTimeout second.
        boolean[] boolArr = new boolean[2];
        in.readBooleanArray(boolArr);
        success = boolArr[0];
        didTimeout = boolArr[1];

        csn = in.readString();
    }

    public static final Parcelable.Creator<PostAppointmentResponse> CREATOR = new Parcelable.Creator<PostAppointmentResponse>()
    {
        @Override
        public PostAppointmentResponse createFromParcel(Parcel in)
        {
            return new PostAppointmentResponse(in);
        }

        @Override
        public PostAppointmentResponse[] newArray(int size)
        {
            return new PostAppointmentResponse[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        boolean[] boolArr = new boolean[]{success, didTimeout};

        dest.writeBooleanArray(boolArr);
        dest.writeString(csn);
    }
}
