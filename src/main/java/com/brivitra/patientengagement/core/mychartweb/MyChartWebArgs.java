package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog of options for creating a new MyChartWebViewFragment
 */
public class MyChartWebArgs implements Parcelable {
    private final UserContext _userContext;
    private final PatientContext _patientContext;
    private final EncounterContext _encounterContext;
    private final String _mode;
    private final List<Parameter> _parameters;
    private final PEOrganizationInfo _organization;

    private String _overridePrintActivityTitle = null;

    /**
     * Parcel constructor. It must read the fields in exactly the order writeToParcel writes them:
     * user, patient, encounter, mode, override title, parameters, organization.
     */
    private MyChartWebArgs(Parcel in) {
        _userContext = in.readParcelable(UserContext.class.getClassLoader());
        _patientContext = in.readParcelable(PatientContext.class.getClassLoader());
        _encounterContext = in.readParcelable(EncounterContext.class.getClassLoader());
        _mode = in.readString();
        // The override title is parceled even though no constructor sets it, so a title set
        // through setOverridePrintTitle survives recreation from a Parcel.
        _overridePrintActivityTitle = in.readString();

        List<Parameter> parameters = new ArrayList<>();
        in.readTypedList(parameters, Parameter.CREATOR);
        // Both branches leave a non-null, mutable ArrayList, so getParameters and addParameter
        // never see null after unparceling, even with zero parameters.
        if (!parameters.isEmpty()) {
            _parameters = parameters;
        } else {
            _parameters = new ArrayList<>();
        }
        // Read last because writeToParcel writes the organization last.
        _organization = in.readParcelable(PEOrganizationInfo.class.getClassLoader());
    }

    /**
     * The constructor for MyChartWebArgs
     * @param userContext A UserContext object for Epic Backend Authentication. Must not be null.
     * @param patientContext A PatientContext object with a non-null csn.
     * @param encounterContext The EncounterContext object containing encounterID and encounterCSN.
     * @param mode An EpicWebManager.MODE_* string representing the web mode.
     * @param parameters An ArrayList of Parameters. Used in the construction of the query string.
     * @param organization The PEOrganizationInfo object that identifies the organization that should be targeted.
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext, String mode, List<Parameter> parameters, PEOrganizationInfo organization) {

        _userContext = userContext;
        _patientContext = patientContext;
        _encounterContext = encounterContext;
        _mode = mode;

        // A null list becomes an empty ArrayList so later calls never have to check for null. A
        // non-null list is stored as given, not copied, so addParameter also changes the caller's
        // list.
        if (parameters != null) {
            _parameters = parameters;
        } else {
            _parameters = new ArrayList<>();
        }

        _organization = organization;
    }

    /**
     * The constructor for MyChartWeb
     * @param userContext A UserContext object for Epic Backend Authentication. Must not be null.
     * @param patientContext A patient context object with a non-null CSN.
     * @param encounterContext The EncounterContext object containing encounterID and encounterCSN
     * @param mode An EpicWebManager.MODE_* string representing the web mode.
     * @param parameters An ArrayList of Parameters. Used in the construction of the query string.
     */

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext, String mode, List<Parameter> parameters) {
        // Overloads without an organization pass a new PEOrganizationInfo rather than null.
        this(userContext, patientContext, encounterContext, mode, parameters, new PEOrganizationInfo());
    }

    /**
     * The constructor for MyChartWebArgs
     * @param userContext A UserContext object for Epic Backend Authentication
     * @param patientContext A PatientContext object with a non-null csn.
     * @param mode An EpicWebManager.MODE_* string representing the web mode.
     * @param parameters An ArrayList of Parameters. Used in the construction of the query string.
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String mode, List<Parameter> parameters) {
        // Overloads without an encounter store a null EncounterContext, so getEncounterContext can
        // return null.
        this(userContext, patientContext, null/*encounterContext*/, mode, parameters, new PEOrganizationInfo());
    }

    /**
     * The constructor for MyChartWebArgs
     * @param userContext A UserContext object for Epic Backend Authentication
     * @param patientContext A PatientContext object with a non-null csn.
     * @param mode An EpicWebManager.MODE_* string representing the web mode.
     * @param parameters An ArrayList of Parameters. Used in the construction of the query string.
     * @param organization The PEOrganizationInfo object that identifies the organization that should be targeted.
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String mode, List<Parameter> parameters, PEOrganizationInfo organization) {
        this(userContext, patientContext, null/*encounterContext*/, mode, parameters, organization);
    }

    /**
     * Get the UserContext object.
     * @return UserContext object this webView is focused on.
     */
    public UserContext getUserContext() {
        return _userContext;
    }

    /**
     * Gets the PatientContext object.
     * @return PatientContext object this webView is focused on.
     */
    public PatientContext getPatientContext() {
        return _patientContext;
    }

    /**
     * Gets the EncounterContext object.
     * @return EncounterContext object this webView is focused on.
     */
    public EncounterContext getEncounterContext() {
        return _encounterContext;
    }

    /**
     * Gets the web mode.
     * @return An EpicWebManager.MODE_* string representing the web mode.
     */
    public String getMode() {
        return _mode;
    }

    /**
     * Allows for overriding the default print activity title.
     * @param overridePrintTitle null removes the title override.
     */
    public void setOverridePrintTitle(String overridePrintTitle) {
        _overridePrintActivityTitle = overridePrintTitle;
    }

    /**
     * Gets the title that overrides the default print activity title.
     * @return The override title, or null if none is set.
     */
    public String getOverridePrintTitle() {
        return _overridePrintActivityTitle;
    }

    /**
     * Gets an ArrayList of all Parameter objects associated with the MyChartWebArgs.
     * @return an ArrayList of Parameters.
     */
    public List<Parameter> getParameters() {
        // Returns the stored list itself, so changes made through it change these args.
        return _parameters;
    }

    /**
     * Gets the PEOrganizationInfo object associated with the MyChartWebArgs.
     * @return A PEOrganizationInfo object.
     */
    public PEOrganizationInfo getOrganization() {
        return _organization;
    }

    /**
     * Adds a Parameter to the existing ArrayList of Parameters.
     * @param parameter A Parameter you're adding to the query string.
     */
    void addParameter(Parameter parameter) {
        _parameters.add(parameter);
    }

    //---------------------------------------------------------------------------------------------
    //      Parcelable
    //---------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The write order here and the read order in the Parcel constructor must change together, or
     * fields are read into the wrong slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_userContext, flags);
        dest.writeParcelable(_patientContext, flags);
        // May be null. writeParcelable records the null, and readParcelable gives null back.
        dest.writeParcelable(_encounterContext, flags);
        dest.writeString(_mode);
        // writeString accepts null, so a missing mode or override title round-trips as null.
        dest.writeString(_overridePrintActivityTitle);
        dest.writeTypedList(_parameters);
        dest.writeParcelable(_organization, flags);
    }

    /**
     * Parcelable requires this static CREATOR for Android to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<MyChartWebArgs> CREATOR = new Parcelable.Creator<MyChartWebArgs>() {
        public MyChartWebArgs createFromParcel(Parcel in) {
            return new MyChartWebArgs(in);
        }

        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
}
