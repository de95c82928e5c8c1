package com.brivitra.patientengagement.core.component;

/**
 * The keys under which components register their APIs with {@link ComponentAPIProvider}.
 */
public enum ComponentAPIKey {
    Application,
    Authentication,
    CareTeam,
    Checklist,
    ContinuingCare,
    DeepLinkManager,
    Education,
    FriendsAndFamilyUpdates,
    HappeningSoon,
    HomePage,
    InfectionControl,
    Medications,
    MedicationsBridging,
    Messages,
    MyChartNow,
    MyChartRef,
    MyDocuments,
    Onboarding,
    ProblemList,
    Questionnaires,
    Requests,
    TestResults,
    Visits,
    WorkflowStep
}
