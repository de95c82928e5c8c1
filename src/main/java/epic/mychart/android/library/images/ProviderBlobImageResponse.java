/*
 * Holds a provider's photo as parsed from XML: a blob resource ticket, raw photo bytes decoded
 * from the ProviderPhoto element, and an optional Base64 photo string kept side by side.
 * readFromXml fills the fields, and hasPhoto and toBitmapDrawable read from either photo source,
 * with the Base64 string taking precedence when drawing. The Parcel constructor mirrors
 * writeToParcel field for field, so instances can be passed through a Parcel.
 */
package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.Base64Util;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider photo data read from XML: a blob resource ticket, the photo bytes and/or a Base64 encoded photo.
 */
public class ProviderBlobImageResponse implements IParcelable {
    private String blobResourceTicket;
    private byte[] photoBytes;

    public void setPhotoBytes(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    private String providerPhotoBase64;

    public ProviderBlobImageResponse() {}

    @Override
    public void readFromXml(XmlPullParser parser, String parentTag) throws IOException, XmlPullParserException {
        // Walks the events after the parent start tag until XmlParserHelper reports that the
        // parent element has ended; tags other than the three known names are skipped without
        // consuming their text.
        int eventType = parser.next();
        while (XmlParserHelper.isInsideElement(parser, eventType, parentTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlParserHelper.getElementName(parser);
                switch (tagName) {
                    case "BlobResourceTicket":
                        blobResourceTicket = parser.nextText();
                        break;
                    case "ProviderPhoto":
                        // The ProviderPhoto text is decoded once here, so photoBytes holds binary
                        // image data while providerPhotoBase64 keeps its string undecoded.
                        photoBytes = Base64Util.decode(parser.nextText());
                        break;
                    case "ProviderPhotoBase64":
                        providerPhotoBase64 = parser.nextText();
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasPhoto() {
        // True when either source is usable: a non-empty byte array, or a Base64 string containing
        // something other than whitespace.
        return (photoBytes != null && photoBytes.length > 0) || !StringUtils.isNullOrWhiteSpace(providerPhotoBase64);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The leading length acts as a null marker, -1 for a null array, which the Parcel
        // constructor checks before reading; the read order there must match this write order
        // exactly.
        parcel.writeInt(photoBytes == null ? -1 : photoBytes.length);
        parcel.writeByteArray(photoBytes);
        parcel.writeString(providerPhotoBase64);
        parcel.writeString(blobResourceTicket);
    }

    public ProviderBlobImageResponse(Parcel in) {
        int photoBytesLength = in.readInt();
        if (photoBytesLength >= 0) {
            photoBytes = new byte[photoBytesLength];
            in.readByteArray(photoBytes);
        } else {
            // Consumes the byte array entry written for a null photo so the following string reads
            // stay aligned; photoBytes stays null.
            in.createByteArray();
        }
        providerPhotoBase64 = in.readString();
        blobResourceTicket = in.readString();
    }

    public BitmapDrawable toBitmapDrawable(Context context) {
        // A non-empty Base64 string wins over photoBytes; flag 0 is Base64.DEFAULT decoding.
        byte[] bytes = !StringHelper.isNullOrEmpty((CharSequence) providerPhotoBase64) ? Base64.decode(providerPhotoBase64, 0) : this.photoBytes;
        Bitmap photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new BitmapDrawable(context.getResources(), photoBitmap);
    }

    public static final Parcelable.Creator<ProviderBlobImageResponse> CREATOR = new Parcelable.Creator<ProviderBlobImageResponse>() {
        @Override
        public ProviderBlobImageResponse createFromParcel(Parcel in) {
            return new ProviderBlobImageResponse(in);
        }

        @Override
        public ProviderBlobImageResponse[] newArray(int size) {
            return new ProviderBlobImageResponse[size];
        }
    };

    /**
     * Get the blob resource ticket of this image.
     * @return Blob Ticket
     */
    public String getBlobResourceTicket() {
        return blobResourceTicket;
    }
}
