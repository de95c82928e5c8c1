package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.annotations.SerializedName;

/**
 * The user's two-factor authentication as the server reports it: whether it is on, by which
 * destinations codes can be sent, and what the user may change.
 */
public class TwoFactorInformation implements IAuthenticationComponentAPI.ITwoFactorInformation {
    @SerializedName("IsOptedIn")
    private boolean _isOptedIn;
    @SerializedName("IsEmailDeliveryConfigured")
    private boolean _isEmailDeliveryConfigured;
    @SerializedName("IsSMSDeliveryConfigured")
    private boolean _isSMSDeliveryConfigured;
    @SerializedName("AllowOptIn")
    private boolean _allowOptIn;
    @SerializedName("IsTwoFactorRequired")
    private boolean _isTwoFactorRequired;
    @SerializedName("IsOptedInTOTP")
    private boolean _isOptedInTOTP;
    @SerializedName("AllowOptInTOTP")
    private boolean _allowOptInTOTP;

    @Override
    public boolean isOptedIn() {
        return _isOptedIn;
    }

    @Override
    public boolean isEmailDeliveryConfigured() {
        return _isEmailDeliveryConfigured;
    }

    @Override
    public boolean isSMSDeliveryConfigured() {
        return _isSMSDeliveryConfigured;
    }

    @Override
    public boolean allowOptIn() {
        return _allowOptIn;
    }

    @Override
    public boolean isTwoFactorRequired() {
        return _isTwoFactorRequired;
    }

    @Override
    public boolean isOptedInTOTP() {
        return _isOptedInTOTP;
    }

    @Override
    public boolean allowOptInTOTP() {
        return _allowOptInTOTP;
    }

    /**
     * The authenticator-app option shows when the user may turn it on or has it on; it can be
     * turned off unless two-factor is required.
     */
    @Override
    public IAuthenticationComponentAPI.TwoFactorAccountSettingInfo getTotpAccountSettingsInfo() {
        return new IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(_allowOptInTOTP || _isOptedInTOTP, _isOptedInTOTP, !_isTwoFactorRequired || !_isOptedInTOTP);
    }

    /**
     * The code-by-text-or-email option shows when a destination is set up and the user may turn it on or has it on.
     */
    @Override
    public IAuthenticationComponentAPI.TwoFactorAccountSettingInfo getSmsEmailAccountSettingsInfo() {
        boolean hasDestination = _isEmailDeliveryConfigured || _isSMSDeliveryConfigured;
        return new IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(hasDestination && (_allowOptIn || _isOptedIn), _isOptedIn, !_isTwoFactorRequired || !_isOptedIn);
    }
}
