/*
 * A holder of four values, set only by the constructor, whose serialized names fix the JSON that
 * Gson writes and reads when the token is stored. hasValues is the test for a usable token.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * A restricted-access token kept on the device: it logs in to one organization without a password,
 * for one limited purpose.
 */
public class RestrictedAccessToken implements IAuthenticationComponentAPI.IRestrictedAccessToken {
    /**
     * These keys must not change, or JSON already saved on the device no longer maps back onto the
     * fields.
     */
    @SerializedName("TokenType")
    private final IAuthenticationComponentAPI.RestrictedAccessTokenType _tokenType;
    @SerializedName("Token")
    private final String _token;
    @SerializedName("Username")
    private final String _username;
    @SerializedName("OrgId")
    private final String _orgId;

    public RestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType, String token, String username, String orgId) {
        _tokenType = tokenType;
        _token = token;
        _username = username;
        _orgId = orgId;
    }

    @Override
    public boolean hasValues() {
        // Only the token and the organization id must hold non-whitespace text; type and username
        // are not checked.
        return !StringUtils.isNullOrWhiteSpace(_token) && !StringUtils.isNullOrWhiteSpace(_orgId);
    }

    @Override
    public IAuthenticationComponentAPI.RestrictedAccessTokenType getTokenType() {
        return _tokenType;
    }

    @Override
    public String getUsername() {
        return _username;
    }

    @Override
    public String getOrgId() {
        return _orgId;
    }

    public String getToken() {
        return _token;
    }
}
