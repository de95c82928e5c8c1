package com.brivitra.patientengagement.core.component;

/**
 * API of the MyChart Now component: told when the user switches to another patient's record.
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {
    void onPatientContextChanged();
}
