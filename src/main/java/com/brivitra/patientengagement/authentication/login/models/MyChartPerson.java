/*
 * Holds the person fields that users and patients share, read from the server by Gson. Identity
 * and name getters serve IPEPerson, security points are answered by the nested FeatureInformation,
 * and avatar colours come from PatientAvatars using this object. The update methods change the
 * nickname, colour index and photo in place. A static helper tells whether a user has one feature
 * bit across the yearly feature sets.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.annotations.SerializedName;

import java.util.Set;

import epic.mychart.android.library.general.PatientAvatars;

/**
 * A person of the session as read by Gson: the fields a user and a patient share.
 */
public class MyChartPerson implements IPEPerson {
    /**
     * Public and defaulting to an empty string rather than null. getIdentifier returns it as is.
     */
    @SerializedName("AccountID")
    public String accountId = "";
    @SerializedName("EncryptedAccountID")
    private String encryptedAccountId = "";
    @SerializedName("LegalName")
    private String legalName;
    @SerializedName("Nickname")
    private String nickname;
    @SerializedName("ColorIndex")
    private int colorIndex;
    @SerializedName("FeatureInformation")
    private FeatureInformation featureInformation = new FeatureInformation();
    @SerializedName("FeatureLoadStatus")
    private FeatureLoadStatus featureLoadStatus = FeatureLoadStatus.UNKNOWN;
    /**
     * Marked transient so Gson neither reads nor writes it; only updatePhoto sets it.
     */
    private transient Bitmap photo;

    /**
     * Whether the server made the feature available to the user: each feature is one bit of its
     * year's mask.
     */
    public static boolean featureAvailable(@NonNull IFeatureBit feature, @Nullable MyChartUser user) {
        // Without a user no feature counts as available.
        if (user == null) {
            return false;
        }
        // Collects the fifteen yearly sets, 2011 through 2025, and checks each for this exact enum
        // constant. For example, EpicServicesAvailable2019.PushNotificationDeepLink (bit value 1)
        // is found only in a set that holds that constant.
        Set<?>[] years = {user.getAvailable2011Features(), user.getAvailable2012Features(), user.getAvailable2013Features(),
                user.getAvailable2014Features(), user.getAvailable2015Features(), user.getAvailable2016Features(),
                user.getAvailable2017Features(), user.getAvailable2018Features(), user.getAvailable2019Features(),
                user.getAvailable2020Features(), user.getAvailable2021Features(), user.getAvailable2022Features(),
                user.getAvailable2023Features(), user.getAvailable2024Features(), user.getAvailable2025Features()};
        for (Set<?> year : years) {
            if (year.contains(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getIdentifier() {
        return accountId;
    }

    @Override
    public String getEncryptedIdentifier() {
        return encryptedAccountId;
    }

    @Nullable
    public String getLegalName() {
        return legalName;
    }

    @Nullable
    @Override
    public String getNickname() {
        return nickname;
    }

    /**
     * The full name is the legal name; the nickname is kept and returned separately.
     */
    @Nullable
    @Override
    public String getFullname() {
        return legalName;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    @NonNull
    public FeatureInformation getFeatureInformation() {
        return featureInformation;
    }

    /**
     * Delegates to FeatureInformation, so the point must be enabled and not disabled.
     */
    @Override
    public boolean hasSecurityPoint(@NonNull String point) {
        return getFeatureInformation().featureEnabled(point);
    }

    @Override
    public int getColor(Context context) {
        return PatientAvatars.getColor(context, this);
    }

    @Override
    public int getTextColor(Context context) {
        return PatientAvatars.getTextColor(context, this);
    }

    @Nullable
    public FeatureLoadStatus getFeatureLoadStatus() {
        return featureLoadStatus;
    }

    /**
     * @return null: a person's services are reached through the organization's server.
     */
    @Nullable
    public String getWebServiceUrl(@NonNull UrlType type) {
        return null;
    }

    @Override
    public void updateColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    @Override
    public void updateNickname(@Nullable String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void updatePhoto(@Nullable Bitmap photo) {
        this.photo = photo;
    }
}
