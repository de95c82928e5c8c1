package epic.mychart.android.library.sharedmodel;

import com.google.gson.annotations.SerializedName;

/**
 * The organization a web workflow belongs to; an external one is another organization than the
 * one the user signed in to (Happy Together).
 */
public class OrganizationInfo {
    @SerializedName("OrganizationID")
    private String _organizationID = "";
    @SerializedName("OrganizationName")
    private String _organizationName = "";
    @SerializedName("IsExternal")
    private boolean _isExternal = false;

    public OrganizationInfo() {
    }

    public OrganizationInfo(String organizationID, String organizationName, boolean isExternal) {
        _organizationID = organizationID;
        _organizationName = organizationName;
        _isExternal = isExternal;
    }

    public String getOrganizationID() {
        return _organizationID;
    }

    public String getOrganizationName() {
        return _organizationName;
    }

    public boolean isExternal() {
        return _isExternal;
    }
}
