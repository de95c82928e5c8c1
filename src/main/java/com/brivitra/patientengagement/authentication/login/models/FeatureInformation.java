/*
 * Holds the security point names the server enabled and disabled for a person, and answers whether
 * a given point is on.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The security points the server enabled or disabled for a person.
 */
public class FeatureInformation {
    @SerializedName("EnabledFeatures")
    private List<String> enabledFeatures = new ArrayList<>();
    @SerializedName("DisabledFeatures")
    private List<String> disabledFeatures = new ArrayList<>();

    /**
     * A point counts only when it is listed as enabled and not listed as disabled, so the disabled
     * list wins and an unlisted point is off.
     */
    public boolean featureEnabled(String point) {
        return enabledFeatures.contains(point) && !disabledFeatures.contains(point);
    }
}
