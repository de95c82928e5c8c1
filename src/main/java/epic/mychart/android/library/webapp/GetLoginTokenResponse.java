package epic.mychart.android.library.webapp;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * The answer of GetMyChartLoginToken as a web workflow reads it: the login URL, how to post to it,
 * the hosts its pages may go to, and the organization it belongs to.
 */
public class GetLoginTokenResponse {
    @SerializedName("RedirectURL")
    private String _redirectURL;
    @SerializedName("IsSSOPost")
    private boolean _isSsoPost;
    @SerializedName("UriEncodedSsoPostData")
    private String _uriEncodedSsoPostData = "";
    @SerializedName("AllowedHosts")
    private List<String> _allowedHosts;
    @SerializedName("Organization")
    private OrganizationInfo _organization;
    @SerializedName("IsPrintingAllowed")
    private boolean _isPrintingAllowed;

    /** The organization of the workflow, or null for the user's own. */
    @Nullable
    public OrganizationInfo getOrganization() {
        return _organization;
    }

    /** The login URL. */
    public String getRedirectUrl() {
        return _redirectURL;
    }

    /** Whether the organization allows printing its pages. */
    public boolean isPrintingAllowed() {
        return _isPrintingAllowed;
    }

    @Nullable
    public List<String> getAllowedHosts() {
        return _allowedHosts;
    }

    public boolean isSsoPost() {
        return _isSsoPost;
    }

    public String getUriEncodedSsoPostData() {
        return _uriEncodedSsoPostData;
    }
}
