package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * API of the MyChart Now component: told when the user switches to another patient's record, and
 * when a feature's badge is out of date.
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {
    void onPatientContextChanged();

    /**
     * Marks the badge of a feature (such as WB_CONTINUINGCARE) of the encounter out of date.
     */
    void invalidateFeatureBadge(Context context, EncounterContext encounterContext, String featureId);
}
