/*
 * Holds one patient account that the signed-in user can reach, and converts it between four forms:
 * an authentication response, a login-model account, an XML stream read by parseXml, and an
 * Android Parcel. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them, including the six-slot boolean array, so the two must always change together. Photo
 * access runs through loadPhotoBitmap, which decodes from photoUri or photoBase64 and keeps the
 * result in cachedPhoto; setPhotoUri, updatePhoto and clearPhotoCache reset that state. Display
 * colors and nicknames are worked out on each call from colorIndex, the organization context and
 * the name fields. Two instances are equal when their account IDs match.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.todo.component.IPEToDoPatient;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener;
import epic.mychart.android.library.api.interfaces.IWPUser;
import epic.mychart.android.library.custominterfaces.PatientDataProvider;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AccountColorHelper;
import epic.mychart.android.library.utilities.AccountUtil;
import epic.mychart.android.library.utilities.Base64Util;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.FileHelper;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object representing an account for the currently authenticated user.
 *
 */
public class PatientAccess implements IWPPatient, IPEToDoPatient, PatientDataProvider, Parcelable {

    /**
     * Account identifier, and the sole input to equals and hashCode. It also keys the stored photo
     * file and the live feature-load-status lookup; getters turn null into "".
     */
    private String accountId;
    /**
     * Set only by the no-argument, login-model and Parcel constructors; getEncryptedIdentifier
     * turns null into "".
     */
    private String encryptedAccountId;
    private String homeUrl;
    private String name;
    private String legalName;
    private String nickname;
    /**
     * Raw set whose elements must all be Strings, because writeToParcel copies it into a String[]
     * and any other type would throw ArrayStoreException.
     */
    private Set disabledFeatures;
    /**
     * hasSecurityPoint looks up upper-cased IDs here, so entries only match if they are stored in
     * upper case.
     */
    private Set enabledFeatures;
    private boolean admitted;
    private boolean inEmergencyDepartment;
    private boolean needsDataFromHomeDeployment;
    private String nowContextId;
    private String contextInfo;
    private boolean careCompanionEnrolled;
    /**
     * Stored status, read only by getFeatureLoadStatus(true); the no-argument getFeatureLoadStatus
     * ignores it and asks AccountUtil instead.
     */
    private IAuthenticationComponentAPI.FeatureLoadStatus featureLoadStatus;
    private IAuthenticationComponentAPI.IDType accountIdType;
    // Color index used to look up the colors for this account
    private int colorIndex;

    /**
     * Passed to each PersonPhotoDataSource built for this account; updatePhoto sets it to null.
     */
    private String photoBlobTicket;

    /**
     * May be null only after the null-response constructor; writeToParcel writes ACTIVE in that
     * case.
     */
    private AccessStatus status;
    /**
     * Raw text used as the display fallback when tillDateTime could not be parsed or was never
     * set.
     */
    private String tillDate;
    private Date tillDateTime;
    /**
     * Starts empty; loadPhotoBitmap only decodes it when photoUri is null and this string is
     * non-empty.
     */
    private String photoBase64 = "";
    /**
     * Remains -1 after no-argument construction; the response constructor sets 0 and the
     * login-model constructor takes the caller's index.
     */
    private int patientIndex = -1;

    private boolean launchedForThisContext;

    /**
     * Starts as a mutable empty ArrayList because the Parcel constructor and parseXml add elements
     * to it in place rather than replacing it.
     */
    private List allowedServiceAreas = new ArrayList();

    /**
     * Takes priority over photoBase64 in loadPhotoBitmap, and it is the only photo source written
     * to a Parcel.
     */
    private Uri photoUri = null;
    /**
     * Decoded photo that loadPhotoBitmap reuses on later calls; cleared by setPhotoUri and
     * clearPhotoCache, and set directly by updatePhoto.
     */
    private Bitmap cachedPhoto;

    /**
     * Flag to determine if this account is the proxy for itself
     */
    private boolean isSelfProxy;

    /**
     * Creates an empty PatientAccess object.
     */
    public PatientAccess() {
        // Every string and set is given a non-null empty value, so getters, toString and
        // writeToParcel work on a fresh object without further setup.
        accountId = "";
        encryptedAccountId = "";
        disabledFeatures = new HashSet();
        enabledFeatures = new HashSet();
        homeUrl = "";
        admitted = false;
        inEmergencyDepartment = false;
        name = "";
        legalName = "";
        needsDataFromHomeDeployment = false;
        status = AccessStatus.ACTIVE;
        tillDate = null;
        tillDateTime = null;
        isSelfProxy = false;  // Non-proxy user until set otherwise.
        nowContextId = null;
        contextInfo = "";
        careCompanionEnrolled = false;
        launchedForThisContext = false;
        featureLoadStatus = IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN;
        accountIdType = IAuthenticationComponentAPI.IDType.UNKNOWN;
    }

    /**
     * Initializes the PatientAccess from an AuthenticateResponse object.
     */
    public PatientAccess(AuthenticateResponse response) {
        // With a null response, every field keeps its declaration default: strings and feature
        // sets are null, patientIndex is -1 and status is null. Getters that map null to "" still
        // return empty text.
        if(response == null) { return; }

        accountId = response.getAccountId();
        disabledFeatures = response.getDisabledFeatures();
        enabledFeatures = response.getEnabledFeatures();
        homeUrl = response.getHomeUrl();
        admitted = response.isAdmitted();
        inEmergencyDepartment = response.isInED();
        name = response.getName();
        legalName = response.getLegalName();
        needsDataFromHomeDeployment = false;
        status = AccessStatus.ACTIVE;
        tillDate = null;
        tillDateTime = null;
        // Accounts built from an authentication response always get index 0.
        patientIndex = 0;
        photoBase64 = response.getPhotoBase64();
        nickname = response.getNickname();
        // Replaces the default list with the response's list as returned, so this field may be
        // null afterwards, which getAllowedServiceAreas marks as @Nullable.
        allowedServiceAreas = response.getAllowedServiceAreas();
        nowContextId = response.getNowContextId();
        contextInfo = response.getContextInfo();
        careCompanionEnrolled = response.isCareCompanionEnrolled();
        colorIndex = response.getColorIndex();
        featureLoadStatus = response.getFeatureLoadStatus();
        accountIdType = response.getAccountIDType();
    }

    /**
     * Initializes the PatientAccess from the authentication PatientAccess model, and an index
     * @param patientAccess The patient access object to convert to the MyChart model
     * @param index The index to set for this patient
     */
    public PatientAccess(com.brivitra.patientengagement.authentication.login.models.PatientAccess patientAccess, int index) {
        accountId = patientAccess.getAccountID();
        encryptedAccountId = patientAccess.getEncryptedAccountID();

        // Copy the feature sets
        disabledFeatures = new HashSet();
        enabledFeatures = new HashSet();
        if (patientAccess.getFeatureInformation() != null) {
            if (patientAccess.getFeatureInformation().getDisabledFeatures() != null) {
                disabledFeatures.addAll(patientAccess.getFeatureInformation().getDisabledFeatures());
            }
            if (patientAccess.getFeatureInformation().getEnabledFeatures() != null) {
                enabledFeatures.addAll(patientAccess.getFeatureInformation().getEnabledFeatures());
            }
        }
        featureLoadStatus = patientAccess.getFeatureLoadStatus();
        accountIdType = patientAccess.getAccountIDType();
        homeUrl = patientAccess.getHomeURL();

        admitted = patientAccess.isAdmitted();
        inEmergencyDepartment = patientAccess.isInED();
        name = patientAccess.getName();

        legalName = patientAccess.getLegalName();
        needsDataFromHomeDeployment = patientAccess.isNeedsDataFromHomeDeployment();
        // The status is lower-cased before lookup, and a missing status is passed as an empty
        // string rather than null.
        status = AccessStatus.fromValue(patientAccess.getStatus() != null ? patientAccess.getStatus().toLowerCase() : "");
        tillDate = patientAccess.getTillDate();
        // The ISO text is parsed into a Date, while tillDate keeps the server's display text for
        // the fallback in formatTillDate.
        tillDateTime = DateUtil.parseDate(patientAccess.getTillDateISO(), DateUtil.DateFormatType.SERVER_DATE);
        patientIndex = index;
        photoBase64 = patientAccess.getPhotoBase64();
        photoBlobTicket = patientAccess.getPhotoBlobResourceTicket();
        // The model's display name becomes the nickname that getNickname prefers over the name
        // fields.
        nickname = patientAccess.getDisplayName();
        if (patientAccess.getAllowedServiceAreas() != null) {
            // Arrays.asList gives a fixed-size list backed by the model's array; when the model
            // has none, the empty ArrayList default stays.
            allowedServiceAreas = Arrays.asList(patientAccess.getAllowedServiceAreas());
        }
        nowContextId = patientAccess.getNowContextID();
        careCompanionEnrolled = patientAccess.isCareCompanionEnrolled();
        colorIndex = patientAccess.getColorIndex();
        isSelfProxy = patientAccess.isSelfProxy();
        launchedForThisContext = patientAccess.isLaunchedForThisContext();
    }

    /**
     * Constructor used to restore an PatientAccess from a previously saved state
     */
    protected PatientAccess(Parcel in)
    {
        // The read order here mirrors writeToParcel field by field; adding or moving a field needs
        // the same change in both places.
        accountId = in.readString();
        homeUrl = in.readString();
        name = in.readString();
        legalName = in.readString();
        tillDate = in.readString();

        // writeToParcel writes -1 for a null tillDateTime, so that value is read back as "no
        // date".
        long time = in.readLong();
        if(time != -1)
        {
            tillDateTime = new Date(time);
        }

        // valueOf needs an exact enum constant name; writeToParcel always writes name(), with
        // ACTIVE used for null.
        status = AccessStatus.valueOf(in.readString());

        String[] arr = in.createStringArray();
        // Both feature sets arrive as String arrays and are rebuilt as HashSets in the same order
        // they were written: enabled first, then disabled.
        enabledFeatures = new HashSet<>(Arrays.asList(arr));

        arr = in.createStringArray();
        disabledFeatures = new HashSet<>(Arrays.asList(arr));

        nickname = in.readString();
        patientIndex = in.readInt();

        String s = in.readString();
        // An empty string is the marker writeToParcel uses for a null URI.
        photoUri = StringHelper.isNullOrEmpty(s) ? null: Uri.parse(s);
        // Fills the empty ArrayList created by the field initializer, which runs before this
        // constructor body.
        in.readStringList(allowedServiceAreas);

        // Six flags share one array; slot 0 is admitted through to slot 5, launchedForThisContext,
        // matching the indices in writeToParcel.
        boolean[] booleans = new boolean[6];
        in.readBooleanArray(booleans);
        admitted = booleans[0];
        needsDataFromHomeDeployment = booleans[1];
        isSelfProxy = booleans[2];
        inEmergencyDepartment = booleans[3];
        careCompanionEnrolled = booleans[4];
        launchedForThisContext = booleans[5];

        nowContextId = in.readString();
        contextInfo = in.readString();
        colorIndex = in.readInt();
        // Both enums are written as ordinal ints and decoded here with fromValue, so the enum
        // constant order affects what a stored Parcel means.
        featureLoadStatus = IAuthenticationComponentAPI.FeatureLoadStatus.fromValue(in.readInt());
        accountIdType = IAuthenticationComponentAPI.IDType.fromValue(in.readInt());
        // Read last because writeToParcel appends it last.
        encryptedAccountId = in.readString();
    }

    /**
     * Describes the content of this parcelable
     * @return  Always returns 0, since we have no special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Stores the current state of this PatientAccess
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written in the fixed order the Parcel constructor reads them back.
        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(tillDate);
        // A null date becomes -1; a real date becomes its millisecond time.
        dest.writeLong(tillDateTime == null ? -1 : tillDateTime.getTime());

        dest.writeString((status == null ? AccessStatus.ACTIVE : status).name());

        // The typed array argument makes toArray return a String[]; this works only if every
        // element of the set is a String.
        dest.writeStringArray((String[]) enabledFeatures.toArray(new String[enabledFeatures.size()]));
        dest.writeStringArray((String[]) disabledFeatures.toArray(new String[disabledFeatures.size()]));
        dest.writeString(nickname);
        dest.writeInt(patientIndex);
        // Only the URI is saved: photoBase64 and cachedPhoto are not written, so a restored
        // account has a photo only if it came from a URI.
        dest.writeString(photoUri == null ? "" : photoUri.toString());
        dest.writeStringList(allowedServiceAreas);

        // The slot order must match the array the Parcel constructor reads.
        boolean[] booleans = new boolean[6];
        booleans[0] = admitted;
        booleans[1] = needsDataFromHomeDeployment;
        booleans[2] = isSelfProxy;
        booleans[3] = inEmergencyDepartment;
        booleans[4] = careCompanionEnrolled;
        booleans[5] = launchedForThisContext;

        dest.writeBooleanArray(booleans);
        dest.writeString(nowContextId);
        // A null contextInfo is written as "", so a restored object always has non-null
        // contextInfo; nowContextId may still come back null.
        dest.writeString(contextInfo != null ? contextInfo : "");
        dest.writeInt(colorIndex);
        // Null enums are written as UNKNOWN's ordinal, so the reader always gets a valid int.
        dest.writeInt(Objects.requireNonNullElse(featureLoadStatus, IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN).ordinal());
        dest.writeInt(Objects.requireNonNullElse(accountIdType, IAuthenticationComponentAPI.IDType.UNKNOWN).ordinal());
        dest.writeString(encryptedAccountId);
    }

    ///Required parcelable CREATOR
    public static final Parcelable.Creator<PatientAccess> CREATOR
            = new Parcelable.Creator<PatientAccess>() {
        // Delegates to the protected Parcel constructor so Android can rebuild instances that
        // writeToParcel stored.
        @Override
        public PatientAccess createFromParcel(Parcel in) {
            return new PatientAccess(in);
        }

        @Override
        public PatientAccess[] newArray(int size) {
            return new PatientAccess[size];
        }
    };

    /**
     * Returns a string listing the properties of this PatientAccess.
     */
    @Override
    public String toString() {
        // Builds tagged text from the ID, URL, name, status and both feature sets only; the other
        // fields are left out.
        StringBuilder str = new StringBuilder();
        str.append("<AccountID>").append(accountId).append("</AccountID>\n");
        str.append("<HomeURL>").append(homeUrl).append("</HomeURL>\n");
        str.append("<Name>").append(name).append("</Name>\n");
        str.append("<Status>").append(status).append("</Status>\n");

        str.append("<DisabledFeatures>\n");
        for(Object feature : disabledFeatures) {
            str.append("\t<Feature>").append(feature).append("</Feature>\n");
        }
        str.append("</DisabledFeatures>\n");

        str.append("<EnabledFeatures>\n");
        for(Object feature : enabledFeatures) {
            str.append("\t<Feature>").append(feature).append("</Feature>\n");
        }
        str.append("</EnabledFeatures>");

        return str.toString();
    }

    /**
     * Note that this equals() will ONLY compare if the two accounts have the same account ID
     * @param o the object to compare to
     * @return true if the Accounts have the same account ID
     */
    @Override
    public boolean equals(Object o) {
        // Comparison goes through getAccountId, so two accounts with null IDs both compare as ""
        // and are equal.
        if (this == o) { return true; }
        if (!(o instanceof PatientAccess)) { return false; }
        return ((PatientAccess) o).getAccountId().equals(this.getAccountId());
    }

    /**
     * Uses the same null-safe account ID as equals, so equal objects always share a hash code.
     */
    @Override
    public int hashCode() { return 403 + getAccountId().hashCode(); }


    /////////////////////////////////////// Getters ////////////////////////////////////////////////

    @Override
    public String getAccountId() {
        return accountId == null ? "" : accountId;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    public String getLegalName() {
        return legalName == null ? "" : legalName;
    }

    /**
     * Returns the live set with no copy, so changes made by a caller alter this account's enabled
     * features.
     */
    public Set getEnabledFeatures2() {
        return enabledFeatures;
    }

    public AccessStatus getStatus() {
        return status;
    }

    @Override
    public boolean isAdmitted() {
        return admitted;
    }

    /**
     * Returns whether this account has the roles of both the subject and the proxy.
     * @return  True if both the subject and the proxy of this Account is themself
     */
    public boolean isSelfProxy() {
        return isSelfProxy;
    }

    /**
     * Getter for whether patient is in ED
     *
     * @return true if patient is in ED, false otherwise
     */
    @Override
    public boolean isInED() {
        return inEmergencyDepartment;
    }

    @Override
    public boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    public String getTillDateText(Context context) {
        return formatTillDate(context, DateUtil.DateFormatType.FULL);
    }
    
	/**
	 * The parsed date is preferred and formatted in the requested style; otherwise the raw
	 * tillDate text is returned, or "" when both are null.
	 */
	public String formatTillDate(Context context, DateUtil.DateFormatType formatType) {
        String formatted;
        if (tillDateTime != null) {
            formatted =  DateUtil.formatDate(context, tillDateTime, formatType);
        }
        else {
            formatted = tillDate == null ? "" : tillDate;
        }

        return formatted;
    }

    @Override
    public int getPatientIndex() { return patientIndex; }

    /**
     * Builds a data source from the blob ticket and the locally decoded bitmap, and asks
     * ImageLoader for a cached image without waiting. When initials are required, the result
     * (possibly null) is combined with the account color and nickname at 150dp.
     */
    private Bitmap getPhotoWithInitials(Context context, boolean initialsRequired) {
        //If we were able to find a cached copy of this photo, use it.
        Bitmap photo = ImageLoader.getLocalImage(new PersonPhotoDataSource(this, photoBlobTicket, loadPhotoBitmap(context)));
        if (initialsRequired) {
            return UiUtil.getImageWithInitials(context, photo, getColor(context), getNickname(), (int) UiUtil.convertDPtoPX(context, 150f));
        }

        return photo;
    }

    /**
     * Loads the photo for this account from the photo URI or the stored Base64 data.
     *
     * @return the photo as a bitmap.
     */
    private Bitmap loadPhotoBitmap(Context context) {
        // Returns the cached decode first; URI or Base64 decoding happens again only after the
        // cache has been cleared.
        if (cachedPhoto != null) {
            return cachedPhoto;
        }

        // The URI wins over Base64. If BitmapFactory cannot decode the bytes it returns null,
        // which leaves the cache empty, so the next call tries again.
        if (photoUri != null) {
            cachedPhoto = Base64Util.loadBitmap(context, photoUri);
        }
        else if(!StringHelper.isNullOrEmpty(photoBase64)) {
            byte[] photoBytes = Base64.decode(photoBase64, Base64.DEFAULT);
            cachedPhoto = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        }

        return cachedPhoto;
    }

    @Nullable
    public List getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    /**
     * Calls size() directly, so it needs a non-null list.
     */
    public boolean hasAllowedServiceAreas() {
        return allowedServiceAreas.size() > 0;
    }

    /**
     * Set the given nickname. This value will be returned by subsequent calls to getNickname().
     * @param nickname the given nickname
     */
    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    // Removes the stored photo file for this account
    private void refreshPhotoCache() {
        // Deletes the photo file stored under a path built from the account ID; parseXml calls
        // this whenever a non-blank photo element is read.
        String basePath = Base64Util.getPhotoPath(accountId);
        FileHelper.deleteFile(basePath);
    }

    /**
     * Sets the photo uri for this account, clearing the base64 representation.
     * @param uri The photo URI path.
     */
    public void setPhotoUri(final Uri uri)
    {
        // Clearing the Base64 data and both caches makes the next photo load decode from the new
        // URI.
        photoUri = uri;
        photoBase64 = "";
        clearPhotoCache();
    }

    public boolean isLaunchedForThisContext() {
        return launchedForThisContext;
    }

    /**
     * Drops the in-memory bitmap and invalidates ImageLoader's entry for a data source built from
     * this account with a null ticket and a null bitmap.
     */
    public void clearPhotoCache() {
        cachedPhoto = null;
        ImageLoader.invalidateCache(new PersonPhotoDataSource(this, null, null));
    }

    /////////////////////////////////// Implementation of IWPPerson Methods /////////////////////////////////////////

    @Nullable
    @Override
    public String getWebServiceUrl(UrlType type) {
        // Only the Interconnect type resolves to a URL here; every other type returns null.
        if(type == UrlType.Interconnect)
        {
            return MyChartManager.getUrlForWebServices(this);
        }
        return null;
    }

    @Override
    public Bitmap getPhoto(Context context, IImageLoaderListener listener){
        // This overload always asks for an initials fallback.
        return getPhoto(context, true, listener);
    }

    @Override
    public Bitmap getPhoto(Context context, boolean initialsRequired, @Nullable final IWPPersonPhotoListener photoListener) {
        // Wraps the person-photo listener in an image-loader listener. A null photoListener still
        // produces an asynchronous load, but its results are discarded.
        return getPhoto(context, initialsRequired, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable image, IImageDataSource source) {
                if (photoListener != null) {
                    photoListener.onBitmapLoaded(image.getBitmap());
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource source) {
                if (photoListener != null) {
                    photoListener.onBitmapFailedToLoad();
                }
            }
        });
    }

    @Override
    public Bitmap getPhoto(final Context context, final boolean initialsRequired, final IImageLoaderListener listener) {
        // With a listener, an asynchronous load is started as well. When that load fails and
        // initials are required, an initials image is reported as a success, so the caller sees
        // onImageLoaded instead of a failure.
        if (listener != null) {
            ImageLoader.loadImage(context, new PersonPhotoDataSource(this, photoBlobTicket, loadPhotoBitmap(context)), new IImageLoaderListener() {
                @Override
                public void onImageLoaded(BitmapDrawable drawable, IImageDataSource source) {
                    listener.onImageLoaded(drawable, source);
                }

                @Override
                public void onImageLoadFailed(IImageDataSource source) {
                    if (initialsRequired) {
                        // Fall back to an image showing the initials
                        int dimen = (int)UiUtil.convertDPtoPX(context, 150f);
                        Bitmap initialsPhoto = UiUtil.getImageWithInitials(context, null, getColor(context), getNickname(), dimen);
                        listener.onImageLoaded(new BitmapDrawable(context.getResources(), initialsPhoto), source);
                    } else {
                        listener.onImageLoadFailed(source);
                    }
                }
            });
        }

        // The synchronous result is returned whether or not an asynchronous load was started.
        return getPhotoWithInitials(context, initialsRequired);
    }

    @Override
    public List getAlerts() {
        return AlertManager.getInstance().getAlertsForPatient(this);
    }

    /**
     * When the organization supports the home page and an account manager exists, the color comes
     * from colorIndex, and a result of 0 falls back to the per-person color. Otherwise the color
     * is derived from the account ID.
     */
    @Override
    public int getColor(final Context context) {
        // Colors from the account manager are only used if the organization supports the home page
        final OrganizationContext organizationContext = ContextProvider.get().getContext();
        if (organizationContext != null
                && organizationContext.getOrganization() != null
                && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)
                && AccountUtil.getManager() != null) {
            int color = AccountUtil.getManager().getColorProvider().getColorForIndex(context, colorIndex);
            if (color == 0) {
                color = AccountUtil.getManager().getColorProvider().getColorForPerson(context, this);
            }
            return color;
        } else {
            return AccountColorHelper.getAccountColor(context, getAccountId());
        }
    }

    @Override
    public int getTextColor(final Context context) {
        // Colors from the account manager are only used if the organization supports the home page
        final OrganizationContext organizationContext = ContextProvider.get().getContext();
        // Uses the same rules as getColor; in the fallback branch the text color is chosen to
        // contrast with the account color derived from the ID.
        if (organizationContext != null
                && organizationContext.getOrganization() != null
                && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)
                && AccountUtil.getManager() != null) {
            int textColorIndex = AccountUtil.getManager().getColorProvider().getTextColorForIndex(context, colorIndex);
            if (textColorIndex == 0) {
                textColorIndex = AccountUtil.getManager().getColorProvider().getTextColorForPerson(context, this);
            }
            return textColorIndex;
        } else {
            return MyChartBrandingConfiguration.getTextColorForBackground(AccountColorHelper.getAccountColor(context, getAccountId()));
        }
    }

    @Override
    public @NonNull String getNickname() {
        // Fallback chain: nickname, then name, then legalName. Example: nickname null, name "  ",
        // legalName "Ann Lee" returns "Ann Lee". A whitespace-only nickname is returned as is,
        // because only null or empty nicknames are skipped.
        if (!StringHelper.isNullOrEmpty(nickname)) {
            return nickname;
        }
        return getFullname();
    }

    @Override
    public String getNickname(Context context, boolean shortName) {
        // Only a short name request asks NicknameResolver; a null or blank resolved value falls
        // back to getNickname.
        String shortNickname = null;
        if(shortName) {
            shortNickname = NicknameResolver.resolveNickname(context, this, true);
        }
        return StringUtils.isNullOrWhiteSpace(shortNickname) ? this.getNickname() : shortNickname;
    }

    @NonNull
    @Override
    public String getFullname() {
        if (!StringUtils.isNullOrWhiteSpace(getName())) {
            return getName();
        } else {
            return getLegalName();
        }
    }

    @Override
    public String getWPRID() {
        return getAccountId();
    }

    @Override
    public boolean hasSecurityPoint(String id) {
        // The ID is upper-cased and looked up in the enabled set only; a null id throws
        // NullPointerException.
        return getEnabledFeatures2().contains(id.toUpperCase());
    }

    @Override
    public String getIdentifier() {
        return getWPRID();
    }

    @NonNull
    @Override
    public String getEncryptedIdentifier() {
        return (encryptedAccountId != null) ? encryptedAccountId : "";
    }

    @Override
    public boolean isProxySubject() {
        // The cast selects the IWPPerson overload of isProxySubject, since this class implements
        // several interfaces.
        return AccountUtil.isProxySubject((IWPPerson)this);
    }

    @Nullable
    @Override
    public IWPPatient asPatient() {
        // A patient account is always a patient and never a user, so asUser returns null.
        return this;
    }

    @Nullable
    @Override
    public IWPUser asUser() {
        return null;
    }

    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    @Override
    public void setNowContextId(String contextId) {
        nowContextId = contextId;
    }

    @Override
    public void updateColorIndex(int index) {
        this.colorIndex = index;
    }

    @Override
    public void updateNickname(String patientNickname) {
        this.nickname = patientNickname;
    }

    @Override
    public void updatePhoto(Bitmap bitmap) {
        // Sets the decoded photo directly. A null bitmap also clears the Base64 data, and the
        // ticket is always dropped, so later data sources carry no server ticket; photoUri is left
        // unchanged.
        cachedPhoto = bitmap;
        if (bitmap == null) {
            photoBase64 = "";
        }
        photoBlobTicket = null;
    }

    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatus() {
        // Looks up the current status from AccountUtil by account ID rather than using the stored
        // field, and returns UNKNOWN when there is none.
        return Objects.requireNonNullElse(AccountUtil.getFeatureLoadStatus(accountId), IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN);
    }

    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatus(boolean useStoredStatus) {
        // true returns the stored field, with UNKNOWN for null; false defers to the live lookup.
        if (useStoredStatus) {
            return Objects.requireNonNullElse(featureLoadStatus, IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN);
        }
        return getFeatureLoadStatus();
    }

    @Override
    public void updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus status) {
        this.featureLoadStatus = status;
    }

    @Override
    public IAuthenticationComponentAPI.IDType getAccountIDType() {
        return Objects.requireNonNullElse(accountIdType, IAuthenticationComponentAPI.IDType.UNKNOWN);
    }

    @Override
    public void parseXml(XmlPullParser xmlParser, String incomingElementName) throws IOException, XmlPullParserException {

        // Run through each element inside incomingElementName
        for(int eventType = xmlParser.next(); XmlParserHelper.isInElement(xmlParser, eventType, incomingElementName); eventType=xmlParser.next()) {
            if (eventType==XmlPullParser.START_TAG) {
                String elementName = StringHelper.toLowerCase(XmlParserHelper.getElementName(xmlParser));
                switch(elementName) {
                case "accountid":
                    accountId =xmlParser.nextText();
                    break;
                case "enabledfeatures":
                    enabledFeatures = new HashSet();
                    XmlParserHelper.readStringCollection(xmlParser, eventType, enabledFeatures, "EnabledFeatures");
                    break;
                case "disabledfeatures":
                    disabledFeatures = new HashSet();
                    XmlParserHelper.readStringCollection(xmlParser, eventType, disabledFeatures, "DisabledFeatures");
                    break;
                case "legalname":
                    legalName =xmlParser.nextText();
                    break;
                case "name":
                    name =xmlParser.nextText();
                    break;
                case "displayname":
                    // Display names are passed through trimOrNull before being stored as the
                    // nickname.
                    nickname = StringHelper.trimOrNull(xmlParser.nextText());
                    break;
                case "homeurl":
                    homeUrl =xmlParser.nextText();
                    break;
                case "photo":
                    photoBase64 =xmlParser.nextText();
                    // Only non-blank photo data deletes the stored photo file; an empty photo
                    // element just empties photoBase64.
                    boolean isPhotoLoaded = (photoBase64 != null) && !StringUtils.isNullOrWhiteSpace(photoBase64);
                    if(isPhotoLoaded) {
                        refreshPhotoCache();
                    }
                    break;
                case "status":
                    String statusText =xmlParser.nextText();
                    // Empty status text, or text that fromValue rejects with any exception, gives
                    // ACTIVE.
                    if(StringHelper.isNullOrEmpty(statusText)) {
                        status = AccessStatus.ACTIVE;
                    }
                    else {
                        try {
                            status = AccessStatus.fromValue(statusText);
                        } catch (Exception e) {
                            status = AccessStatus.ACTIVE;
                        }
                    }
                    break;
                case "tilldate":
                    tillDate =xmlParser.nextText();
                    break;
                case "tilldateiso":
                    // Parsed with the same server date format as the login-model constructor.
                    tillDateTime = DateUtil.parseDate(xmlParser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                    break;
                case "isadmitted":
                    // Boolean.parseBoolean returns true only for "true" in any letter case; any
                    // other text gives false.
                    admitted =Boolean.parseBoolean(xmlParser.nextText());
                    break;
                case "allowedserviceareas":
                    // Values are appended to the current list instead of replacing it, so repeated
                    // parses add entries again.
                    XmlParserHelper.readStringCollection(xmlParser, eventType, allowedServiceAreas, "allowedserviceareas");
                    break;
                case "isined":
                    inEmergencyDepartment =Boolean.parseBoolean(xmlParser.nextText());
                    break;
                case "isselfproxy":
                    isSelfProxy = Boolean.parseBoolean(xmlParser.nextText());
                    break;
                case "needsdatafromhomedeployment":
                    needsDataFromHomeDeployment = Boolean.parseBoolean(xmlParser.nextText());
                    break;
                case "nowcontextid":
                    nowContextId = xmlParser.nextText();
                    break;
                case "iscarecompanionenrolled":
                    careCompanionEnrolled = Boolean.parseBoolean(xmlParser.nextText());
                    break;
                case "colorindex":
                    // Non-numeric text makes Integer.parseInt throw NumberFormatException, which
                    // is unchecked and leaves parseXml with the fields read so far already
                    // changed.
                    colorIndex = Integer.parseInt(xmlParser.nextText());
                    break;
                }
            }
        }
    }
}
