/*
 * Maps each content feature on the MyChartNow screen to the fragment that opens it, the access
 * checks that decide whether it appears, its icons, its default name and the alert types it badges
 * on. Each constant is tied to a descriptor string through @SerializedName, which Gson reads when
 * it converts these constants to and from JSON. The base methods at the end supply defaults: no
 * fragment, the missing icon, no access, new-workflow navigation and no alerts. Each constant
 * overrides only what differs from those defaults. Most constants fetch their component API from
 * ComponentAPIProvider on every call, and fall back to null or false when no component is returned
 * for the key. enumFromActivity and getFeatureActivityDescriptor use reflection on the same
 * annotation to turn a descriptor string back into a constant.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IChecklistComponentAPI;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IFriendsAndFamilyUpdatesComponentAPI;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.IVisitsComponentAPI;
import com.brivitra.patientengagement.core.component.IWorkflowStepComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Defines content-based features in MyChartNow.
 */
public enum MyChartNowFeatureType {
    /**
     * Problems opens one of two problem-list fragments, depending on the patient's now context id.
     * It is the only constant whose isButtonPlus returns true.
     */
    @SerializedName("WB_PROBLEMS")
    Problems {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            // The component is looked up on every call rather than kept in a field. A null lookup
            // means no ProblemList component is available, so no fragment is offered.
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (problemListComponentAPI == null) {
                return null;
            }
            // This expects a non-null patientContext with a non-null patient, because both are
            // dereferenced with no check. Objects.equals accepts a null id: only the exact string
            // "2" selects getEDProblemListFragment, and a null id or any other value goes to the
            // parent fragment.
            if (Objects.equals(patientContext.getPatient().getNowContextId(), "2")) {
                return problemListComponentAPI.getEDProblemListFragment(encounterContext, loggingOriginAction);
            } else {
                return problemListComponentAPI.getProblemListParentFragment(encounterContext, loggingOriginAction);
            }
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (problemListComponentAPI == null) {
                return false;
            }
            // Only ACCESS_ALLOWED grants access. Every other ComponentAccessResult value, like a
            // missing component, yields false.
            return problemListComponentAPI.hasAccessForEncounterSpecificProblemList(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (problemListComponentAPI == null) {
                return false;
            }
            // The patient-level check asks about the outpatient problem list. The encounter check
            // above asks about the encounter-specific list instead.
            return problemListComponentAPI.hasAccessForOutpatientProblemList(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean isButtonPlus() {
            return true;
        }
    },
    /**
     * Medications launches the encounter-specific list. Its patient-level access needs both the
     * MedicationsBridging and Medications components.
     */
    @SerializedName("WB_MEDICATIONS")
    Medications {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            IMedicationsComponentAPI medicationsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (medicationsComponentAPI == null) {
                return null;
            }
            // Only encounterContext and loggingOriginAction are passed to the component. The
            // patient and Android contexts are not forwarded.
            return medicationsComponentAPI.getEncounterSpecificMedicationsParentFragment(encounterContext, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMedicationsComponentAPI medicationsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (medicationsComponentAPI == null) {
                return false;
            }
            return medicationsComponentAPI.hasAccessForEncounterSpecificMedications(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            // The bridging component is consulted first. If it is missing, or
            // shouldDisableOutpatientMeds returns true, the method returns false without looking
            // up the Medications component. Only when both components exist and the bridge allows
            // it does the outpatient access result decide.
            IMedicationsBridgingComponentAPI medsBridgingComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if (medsBridgingComponentAPI == null || medsBridgingComponentAPI.shouldDisableOutpatientMeds())
                return false;
            IMedicationsComponentAPI medicationsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (medicationsComponentAPI == null) {
                return false;
            }
            return medicationsComponentAPI.hasAccessForOutpatientMedications(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getClassicIcon() {
            // The classic and current icon getters return separate drawables, so each visual style
            // has its own image.
            return R.drawable.wp_now_icon_medications_classic;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_medications;
        }
    },
    /**
     * Schedule is a widget built from the HappeningSoon component. It has no hasSecurityForPatient
     * override, so the base method returns false and only an encounter can grant access.
     */
    @SerializedName("WB_SCHEDULE")
    Schedule {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            IHappeningSoonComponentAPI happeningSoonComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if (happeningSoonComponentAPI == null) {
                return null;
            }
            // The timeline widget fragment receives only encounterContext. loggingOriginAction is
            // not forwarded for this feature.
            return happeningSoonComponentAPI.getHappeningSoonTimelineWidgetteFragment(encounterContext);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IHappeningSoonComponentAPI happeningSoonComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if (happeningSoonComponentAPI == null) {
                return false;
            }
            return happeningSoonComponentAPI.hasAccessForHappeningSoon(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean isWidget() {
            return true;
        }
    },
    /**
     * CareTeam uses the treatment team for encounters and the care team for patients. Its display
     * name also changes with proxy status in getDefaultName.
     */
    @SerializedName("WB_CARETEAM")
    CareTeam {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (careTeamComponentAPI == null) {
                return null;
            }
            // The encounter path opens the treatment-team fragment. hasSecurityForPatient checks
            // hasAccessForCareTeam, a different API.
            return careTeamComponentAPI.getTreatmentTeamFragment(encounterContext, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (careTeamComponentAPI == null) {
                return false;
            }
            return careTeamComponentAPI.hasAccessForTreatmentTeam(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (careTeamComponentAPI == null) {
                return false;
            }
            return careTeamComponentAPI.hasAccessForCareTeam(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean isWidget() {
            return true;
        }
    },
    /**
     * Results splits access into inpatient, for the encounter, and outpatient, for the patient. It
     * also listens for lab alerts so its tile can show a badge.
     */
    @SerializedName("WB_RESULTS")
    Results {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            // This local is named for inpatient results but holds the general TestResults
            // component. The same component also answers the outpatient check further down.
            ITestResultsComponentAPI inpatientTestResultsComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (inpatientTestResultsComponentAPI == null) {
                return null;
            }
            return inpatientTestResultsComponentAPI.getInpatientTestResultsFragment(encounterContext, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            ITestResultsComponentAPI inpatientTestResultsComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (inpatientTestResultsComponentAPI == null) {
                return false;
            }
            return inpatientTestResultsComponentAPI.hasAccessForInpatientTestResults(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            ITestResultsComponentAPI inpatientTestResultsComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (inpatientTestResultsComponentAPI == null) {
                return false;
            }
            return inpatientTestResultsComponentAPI.hasAccessForOutpatientTestResults(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public List<IPEAlert.PEAlertType> getAlertTypes() {
            // Outside an encounter, badges respond to both new inpatient and new outpatient lab
            // alerts. Arrays.asList returns a fixed-size list, so callers cannot add or remove
            // entries.
            return Arrays.asList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB, IPEAlert.PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB);
        }

        @Override
        public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
            // At the bedside only new inpatient lab alerts are listened for.
            // Collections.singletonList is immutable.
            return Collections.singletonList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB);
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_testresults_classic;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_testresults;
        }
    },
    /**
     * Education opens the inpatient titles list for an encounter. Access to patient-level
     * education is checked separately, through the outpatient API.
     */
    @SerializedName("WB_EDUCATION")
    Education {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            IEducationComponentAPI educationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (educationComponentAPI == null) {
                return null;
            }
            return educationComponentAPI.getInpatientEducationTitlesFragment(encounterContext, loggingOriginAction, false);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IEducationComponentAPI educationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (educationComponentAPI == null) {
                return false;
            }
            return educationComponentAPI.hasAccessForInpatientEducation(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext currentPatientContext) {
            IEducationComponentAPI educationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (educationComponentAPI == null) {
                return false;
            }
            return educationComponentAPI.hasAccessForOutpatientEducation(currentPatientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_education_classic;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_education;
        }
    },
    @SerializedName("WB_QUESTIONNAIRES")
    Questionnaires {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            // Like the other launches, this returns null when the component is absent. Here the
            // Android context is forwarded to the component as well.
            IQuestionnairesComponentAPI inpatientQuestionnairesComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (inpatientQuestionnairesComponentAPI == null) {
                return null;
            }
            return inpatientQuestionnairesComponentAPI.getInpatientQuestionnairesFragment(encounterContext, context, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IQuestionnairesComponentAPI inpatientQuestionnairesComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            // Unlike the constants above, this check also rejects a null encounterContext. Because
            // && short-circuits, hasAccessForInpatientQuestionnaires is only called with a
            // non-null context.
            return inpatientQuestionnairesComponentAPI != null &&
                    encounterContext != null &&
                    inpatientQuestionnairesComponentAPI.hasAccessForInpatientQuestionnaires(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext currentPatientContext) {
            IQuestionnairesComponentAPI inpatientQuestionnairesComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            // The patient-side check follows the same pattern: a missing component or a null
            // patient context returns false before the component is asked.
            return inpatientQuestionnairesComponentAPI != null &&
                    currentPatientContext != null &&
                    inpatientQuestionnairesComponentAPI.hasAccessForPatientQuestionnaires(currentPatientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_questionnaires_classic;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_questionnaires;
        }
    },
    /**
     * ContinuingCare is available only for an encounter, since its patient check is fixed at
     * false.
     */
    @SerializedName("WB_CONTINUINGCARE")
    ContinuingCare {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            IContinuingCareComponentAPI continuingCareComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            if (continuingCareComponentAPI == null)
                return null;
            return continuingCareComponentAPI.getContinuingCareFragment(encounterContext, context, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IContinuingCareComponentAPI continuingCareComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            // Both the component and encounterContext must be non-null before the access result is
            // compared.
            return continuingCareComponentAPI != null &&
                    encounterContext != null &&
                    continuingCareComponentAPI.hasAccessForContinuingCare(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext)
        {
            // This feature is only available in an encounter context
            return false;
        }

        @Override
        public int getClassicIcon()
        {
            return R.drawable.wp_now_icon_continuingcare_classic;
        }

        @Override
        public int getIcon()
        {
            return R.drawable.wp_now_icon_continuingcare;
        }
    },
    /**
     * Messages shows the inpatient message list and, like ContinuingCare, never grants
     * patient-level access.
     */
    @SerializedName("WB_MESSAGES")
    Messages {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            IMessagingComponentAPI inpatientMessagesComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (inpatientMessagesComponentAPI == null)
                return null;
            // The Android context and the logging origin are both handed through to the messaging
            // component.
            return inpatientMessagesComponentAPI.getInpatientMessageListFragment(encounterContext, context, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMessagingComponentAPI inpatientMessagesComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return inpatientMessagesComponentAPI != null &&
                    encounterContext != null &&
                    inpatientMessagesComponentAPI.hasAccessForInpatientMessages(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext)
        {
            // This feature is only available in an encounter context
            return false;
        }

        @Override
        public int getClassicIcon()
        {
            return R.drawable.wp_now_icon_messages_classic;
        }

        @Override
        public int getIcon()
        {
            return R.drawable.wp_now_icon_messages;
        }
    },
    /**
     * Consents is backed by the MyDocuments component, with mydocuments icons and name string. The
     * same hasAccessForMyDocuments name is called once with an encounter and once with a patient
     * context.
     */
    @SerializedName("WB_CONSENTS")
    Consents {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            IMyDocumentsComponentAPI inpatientMyDocumentsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if (inpatientMyDocumentsComponentAPI == null){
                return null;
            }
            // The trailing false is passed unchanged to the documents fragment factory.
            return inpatientMyDocumentsComponentAPI.getInpatientMyDocumentsFragment(encounterContext, context, loggingOriginAction, false);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMyDocumentsComponentAPI inpatientMyDocumentsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            // A null encounterContext returns false here without calling the component.
            return  inpatientMyDocumentsComponentAPI != null &&
                    encounterContext != null &&
                    inpatientMyDocumentsComponentAPI.hasAccessForMyDocuments(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext)
        {
            IMyDocumentsComponentAPI myDocumentsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            // The patient-side check mirrors the encounter one: a missing component or null
            // patient context yields false.
            return myDocumentsComponentAPI != null &&
                    patientContext != null &&
                    myDocumentsComponentAPI.hasAccessForMyDocuments(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getClassicIcon()
        {
            return R.drawable.wp_now_icon_mydocuments_classic;
        }

        @Override
        public int getIcon()
        {
            return R.drawable.wp_now_icon_mydocuments;
        }
    },
    /**
     * Requests follows the encounter-only pattern: it launches through the Requests component and
     * its patient check is false.
     */
    @SerializedName("WB_REQUESTS")
    Requests {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            IRequestsComponentAPI requestsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            if (requestsComponentAPI == null)
                return null;
            return requestsComponentAPI.getRequestsFragment(encounterContext, context, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IRequestsComponentAPI requestsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            return requestsComponentAPI != null &&
                    encounterContext != null &&
                    requestsComponentAPI.hasAccessForRequests(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext)
        {
            // This feature is only available in an encounter context
            return false;
        }

        @Override
        public int getClassicIcon()
        {
            return R.drawable.wp_now_icon_requests_classic;
        }

        @Override
        public int getIcon()
        {
            return R.drawable.wp_now_icon_requests;
        }
    },
    /**
     * Custom has no launch fragment override, so getLaunchFragment returns the base null. It is
     * opened through launchDeepLinkActivity instead, and it reports access in both contexts
     * regardless of input.
     */
    @SerializedName("WB_CUSTOM_FDI")
    Custom {
        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_custom_fdi_classic;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_custom_fdi;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            // Show even if no context exists.
            return true;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            // Show even if patient is proxy or encounter does not exist.
            return true;
        }

        @Override
        public void launchDeepLinkActivity(Context context, IPEPerson person, String loggingOriginAction) {
            // If no DeepLinkManager component is returned, the method does nothing and gives no
            // error.
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkComponentAPI != null) {
                // The params map holds a single WprId entry with the person's identifier, so
                // person must be non-null. The options set holds only SwitchPersonContext. Both go
                // to execute together with the logging origin.
                Map<DeepLinkParam, Object> deepLinkParams = new HashMap<>();
                deepLinkParams.put(DeepLinkParam.WprId, person.getIdentifier());
                Set<DeepLinkOption> deepLinkOptions = new HashSet<>();
                deepLinkOptions.add(DeepLinkOption.SwitchPersonContext);
                deepLinkComponentAPI.execute(context, loggingOriginAction, deepLinkParams, deepLinkOptions);
            }
        }
    },
    /**
     * ProxyAccess builds its web view directly, without any component lookup. It is available only
     * when an encounter exists.
     */
    @SerializedName("WB_PROXY_ACCESS")
    ProxyAccess {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction)
        {
            // patientContext fills both of the first two constructor arguments.
            // "friendsandfamilyaccess" is passed verbatim, followed by null and a newly
            // constructed PEOrganizationInfo.
            MyChartWebArgs proxyArgs = new MyChartWebArgs(patientContext, patientContext, "friendsandfamilyaccess", null, new PEOrganizationInfo());
            // The title comes from getDefaultName, which resolves
            // wp_now_activity_name_proxy_access for this constant. The fragment is shown with a
            // CLOSE button and a null second argument.
            return MyChartWebViewFragment.newInstance(proxyArgs, null, getDefaultName(context, patientContext), MyChartWebViewFragment.ButtonStyle.CLOSE);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            // Access depends only on an encounter being present; no component is consulted. Any
            // non-null encounterContext returns true.
            return encounterContext != null;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext)
        {
            // The patient check is fixed at false, so this feature grants no access without an
            // encounter.
            return false;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_proxyaccess;
        }
    },
    /**
     * OnboardingVideo opens an embedded video dialog. Launching it records the view and clears the
     * feature's badge, and its navigation type is ALERT.
     */
    @SerializedName("WB_ONBOARDINGVIDEO")
    OnboardingVideo {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            // Without the MyChartNow component, the method returns null before anything is marked,
            // logged or invalidated.
            IMyChartNowComponentAPI iMyChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (iMyChartNowComponentAPI != null) {
                // Marking and logging happen only when the patient is present and its now context
                // id maps to a NowContextID. Otherwise the video fragment is still built and the
                // badge still invalidated, but the view is not recorded.
                if (patientContext.getPatient() != null) {
                    NowContextID contextID = NowContextID.getValueFromString(patientContext.getPatient().getNowContextId());
                    if (contextID != null) {
                        // Gets the key for the selected context.
                        String onboardingVideoKey = contextID.getOnboardingVideoKey();

                        // Now marks the video as handled.
                        VideoResponseViewModel.setVideoHandled(onboardingVideoKey);

                        // Now log that this video has been shown to the user.
                        VideoResponseViewModel.logVideoView(onboardingVideoKey);
                    }
                }

                // The video source is the onboarding URL from the component. This method does not
                // check that URL; hasSecurityForEncounter requires it to be non-blank.
                EmbeddedVideoFragment videoFragment = EmbeddedVideoFragment.getInstance(iMyChartNowComponentAPI.getMyChartNowOnboardingURL());
                videoFragment.setStyle(1, 0); // DialogFragment.STYLE_NO_TITLE

                // Make sure the badge gets removed
                iMyChartNowComponentAPI.invalidateFeatureBadge(context, encounterContext, "WB_ONBOARDINGVIDEO");

                // The badge key passed to invalidateFeatureBadge above is the literal
                // "WB_ONBOARDINGVIDEO". It matches this constant's @SerializedName, so the two
                // must change together.
                return videoFragment;
            } else {
                // Fail silently
                return null;
            }
        }

        @Override
        public int getClassicIcon() {
            // The classic icon is set explicitly to the missing image, which is the same value the
            // base method returns.
            return R.drawable.wp_now_icon_missing;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_moviecamera;
        }

        @Override
        public NavigationType getNavigationType() {
            // This is the only constant that overrides navigation. It returns ALERT where the base
            // returns NEW_WORKFLOW.
            return NavigationType.ALERT;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMyChartNowComponentAPI iMyChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            // encounterContext is not consulted: access depends only on the onboarding URL being
            // non-null and not whitespace. The component result is dereferenced directly, so this
            // expects a MyChartNow component to be registered.
            String onboardingUrlString = iMyChartNowComponentAPI.getMyChartNowOnboardingURL();
            return !StringUtils.isNullOrWhiteSpace(onboardingUrlString);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext)
        {
            // This feature is only available in an encounter context
            return false;
        }
    },
    /**
     * AfterVisitSummary opens the bedside summary through the Visits component. It overrides
     * getDefaultName because the base switch has no case for it and would return null.
     */
    @SerializedName("WB_AVS")
    AfterVisitSummary {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            IVisitsComponentAPI visitsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if (visitsComponentAPI == null) {
                return null;
            }
            // The false argument and the logging origin are passed unchanged to the Visits
            // component.
            return visitsComponentAPI.getBedsideAfterVisitSummaryFragment(encounterContext, false, loggingOriginAction);
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            // The name comes from the wp_now_activity_name_avs string resource.
            return context.getResources().getString(R.string.wp_now_activity_name_avs);
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_paperstack;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IVisitsComponentAPI visitsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if (visitsComponentAPI == null) {
                return false;
            }
            return visitsComponentAPI.hasAccessForAfterVisitSummary(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext)
        {
            return false;
        }
    },
    /**
     * WorkflowStep is a widget that gets only encounter-level access. It has no
     * hasSecurityForPatient override, so the base method returns false.
     */
    @SerializedName("WB_WORKFLOW_STEP")
    WorkflowStep {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            IWorkflowStepComponentAPI workflowStepComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.WorkflowStep, IWorkflowStepComponentAPI.class);
            if (workflowStepComponentAPI == null) {
                return null;
            }
            // Like Schedule, the widget fragment receives only encounterContext.
            return workflowStepComponentAPI.getWorkflowStepWidgetteFragment(encounterContext);
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            // This override returns the same resource as the WorkflowStep case in the base switch,
            // and it takes precedence over that switch.
            return context.getResources().getString(R.string.wp_now_activity_name_workflow_step);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IWorkflowStepComponentAPI workflowStepComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.WorkflowStep, IWorkflowStepComponentAPI.class);
            if (workflowStepComponentAPI == null) {
                return false;
            }
            return workflowStepComponentAPI.hasAccessForWorkflowStep(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean isWidget() {
            return true;
        }
    },
    /**
     * Checklist needs this getDefaultName override: the base switch has no Checklist case and its
     * default returns null.
     */
    @SerializedName("WB_CHECKLIST")
    Checklist {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            IChecklistComponentAPI checklistComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Checklist, IChecklistComponentAPI.class);
            if (checklistComponentAPI == null) {
                return null;
            }
            // The fragment opens with a CLOSE button style, the same as ProxyAccess and
            // FriendsAndFamilyUpdates.
            return checklistComponentAPI.getChecklistFragment(encounterContext, loggingOriginAction, MyChartWebViewFragment.ButtonStyle.CLOSE);
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_checklist);
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_checklist;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IChecklistComponentAPI checklistComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Checklist, IChecklistComponentAPI.class);
            if (checklistComponentAPI == null) {
                return false;
            }
            return checklistComponentAPI.hasAccessForChecklist(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            // This feature is only available in an encounter context
            return false;
        }
    },
    /**
     * Notes uses the Visits component for bedside visit notes. Without a hasSecurityForPatient
     * override, the base returns false, so only an encounter can grant access.
     */
    @SerializedName("WB_NOTES")
    Notes {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_notes;
        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            // Notes and AfterVisitSummary look up the same Visits component but call different
            // fragment factories and access checks.
            IVisitsComponentAPI visitsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if (visitsComponentAPI == null) {
                return null;
            }
            return visitsComponentAPI.getBedsideVisitNotesFragment(encounterContext, loggingOriginAction);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IVisitsComponentAPI visitsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if (visitsComponentAPI == null) {
                return false;
            }
            return visitsComponentAPI.hasAccessForBedsideVisitNotes(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }
    },
    /**
     * FriendsAndFamilyUpdates follows the Notes pattern: an encounter-only check, its own icon,
     * and the base classic icon.
     */
    @SerializedName("WB_UPDATES")
    FriendsAndFamilyUpdates {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_friends_and_family_updates;
        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
            IFriendsAndFamilyUpdatesComponentAPI friendsAndFamilyUpdatesComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.FriendsAndFamilyUpdates, IFriendsAndFamilyUpdatesComponentAPI.class);
            if (friendsAndFamilyUpdatesComponentAPI == null) {
                return null;
            }
            return friendsAndFamilyUpdatesComponentAPI.getFriendsAndFamilyUpdatesFragment(encounterContext, loggingOriginAction, MyChartWebViewFragment.ButtonStyle.CLOSE);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            // Despite its name, this local holds the FriendsAndFamilyUpdates component, not the
            // Visits one.
            IFriendsAndFamilyUpdatesComponentAPI visitsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.FriendsAndFamilyUpdates, IFriendsAndFamilyUpdatesComponentAPI.class);
            if (visitsComponentAPI == null) {
                return false;
            }
            return visitsComponentAPI.hasAccessForFriendsAndFamilyUpdates(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }
    };
    /**
     * Returns the MyChartNowFeatureType that corresponds to the string.
     *
     * @param activityType the string value to process
     *
     * @return the correct MyChartNowFeatureType or null
     */
    public static MyChartNowFeatureType enumFromActivity(String activityType)
    {
        // Null, empty or whitespace-only input returns null without scanning the constants.
        if (StringUtils.isNullOrWhiteSpace(activityType)) {
            return null;
        }

        // The constants are scanned in declaration order, and their descriptors, not their enum
        // names, are compared ignoring case. For example, "wb_results" returns Results, while
        // "Results" matches no descriptor and returns null.
        MyChartNowFeatureType[] values = MyChartNowFeatureType.values();
        for (MyChartNowFeatureType value : values)
        {
            String descriptor = getFeatureActivityDescriptor(value);
            // The null check covers any constant whose descriptor cannot be read. Since the
            // descriptors are distinct, at most one constant can match.
            if(descriptor!=null && descriptor.equalsIgnoreCase(activityType)){
                return value;
            }
        }
        return null;
    }

    public static String getFeatureActivityDescriptor(MyChartNowFeatureType value) {
        SerializedName serName = null;
        try {
            // Enum constants are public static fields named by name(), so getField finds each one.
            // A null value throws from value.name() before the try body completes.
            serName = MyChartNowFeatureType.class.getField(value.name()).getAnnotation(SerializedName.class);
        } catch (NoSuchFieldException e) { }
        // If the lookup failed and the exception was swallowed, or the field has no annotation,
        // serName is still null and the method returns null.
        if(serName!=null){
            return serName.value();
        }
        return null;
    }

    /**
     * Retrieves the default name for this feature. This gives us a reasonable backup name when setup can't happen.
     * @param context The current context.
     * @return The default name.
     */
    public String getDefaultName(Context context, PatientContext patientContext) {
        // Constants that override getDefaultName never run this switch. Any constant without a
        // case falls to default and gets null.
        switch (this) {
            case Problems:
                return context.getResources().getString(R.string.wp_now_activity_name_problems);
            case Results:
                return context.getResources().getString(R.string.wp_now_activity_name_results);
            case Medications:
                return context.getResources().getString(R.string.wp_now_activity_name_medications);
            case CareTeam:
                // The proxy wording applies only when patientContext is non-null and
                // isPatientProxy is true. A null context or a non-proxy patient takes the plain
                // care team string.
                if (patientContext != null && patientContext.isPatientProxy()) {
                    String patientName = "";
                    // If we have a non-null NOW Context ID, then the patient is at the bedside
                    if (patientContext.getPatient() != null && NowContextID.getValueFromString(patientContext.getPatient().getNowContextId()) != null) {
                        patientName = patientContext.getPatient().getNickname();
                    }
                    // When a nickname is found, it is inserted into the proxy format string. A
                    // blank nickname, or a now context id that does not map, gives the no-name
                    // proxy string instead.
                    if (!StringUtils.isNullOrWhiteSpace(patientName)) {
                        return context.getString(R.string.wp_now_activity_name_care_team_proxy, patientName);
                    } else {
                        return context.getString(R.string.wp_now_activity_name_care_team_proxy_no_name);
                    }
                } else {
                    // context.getString reads the same resources as
                    // context.getResources().getString used in the other cases.
                    return context.getString(R.string.wp_now_activity_name_care_team);
                }
            case Schedule:
                return context.getResources().getString(R.string.wp_now_activity_name_schedule);
            case Education:
                return context.getResources().getString(R.string.wp_now_activity_name_education);
            case Questionnaires:
                return context.getResources().getString(R.string.wp_now_activity_name_questionnaires);
            case ContinuingCare:
                return context.getResources().getString(R.string.wp_now_activity_name_continuing_care);
            case Messages:
                return context.getResources().getString(R.string.wp_now_activity_name_messages);
            case Consents:
                return context.getResources().getString(R.string.wp_now_activity_name_mydocuments);
            case Requests:
                return context.getResources().getString(R.string.wp_now_activity_name_requests);
            case Custom:
                return context.getResources().getString(R.string.wp_now_activity_name_custom);
            case ProxyAccess:
                return context.getResources().getString(R.string.wp_now_activity_name_proxy_access);
            case OnboardingVideo:
                return context.getResources().getString(R.string.wp_now_activity_name_onboarding_video_generic);
            case WorkflowStep:
                return context.getResources().getString(R.string.wp_now_activity_name_workflow_step);
            case Notes:
                return context.getResources().getString(R.string.wp_now_activity_name_notes);
            case FriendsAndFamilyUpdates:
                return context.getResources().getString(R.string.wp_now_activity_name_friendsandfamilyupdates);
            default:
                return null;
        }
    }

    /**
     * The fragment used to launch this feature.
     *
     * @param loggingOriginAction the activity to be logged as the origin action for button/link clicks within this feature.
     */
    public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String loggingOriginAction) {
        // Features without a launch fragment return null.
        return null;
    }

    /**
     * Gets the classic icon that the feature uses.
     *
     * @return The ID of the classic icon.
     */
    public int getClassicIcon() {
        // This is the classic icon for any constant that does not supply its own.
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Gets the icon that the feature uses.
     *
     * @return The ID of the icon.
     */
    public int getIcon() {
        // Features without their own icon use the missing image.
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Flag to designate a feature as a "widget".
     * @return True if the feature is a widget.
     */
    public boolean isWidget() {
        // Three constants override this to true: Schedule, CareTeam and WorkflowStep.
        return false;
    }

    /**
     * The navigation type used to launch this feature.
     * @return The navigation workflow type.
     */
    public NavigationType getNavigationType() {
        // Every constant except OnboardingVideo uses this default.
        return NavigationType.NEW_WORKFLOW;
    }

    /**
     * Provides the alert types the box should listen for badges for.
     * @return The alert types.
     */
    public List<IPEAlert.PEAlertType> getAlertTypes() {
        // The default is null rather than an empty list, so callers must handle null. Only Results
        // overrides it.
        return null;
    }

    /**
     * Provides the alert types the box should listen for badges for at the bedside.
     * @return The alert types.
     */
    public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
        // This also returns null by default. Only Results overrides it, with a single inpatient
        // lab alert type.
        return null;
    }

    /**
     * Determines whether or not the current user has proper security for the box.
     * @param encounterContext The encounter security to check.
     * @return True if the user has security for the feature in that context, false otherwise.
     */
    public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
        // Return false for all types by default.
        return false;
    }

    /**
     * Determines whether or not the current user has proper security for the box.
     * @param patientContext The patient context to check security on.
     * @return True if the user has security for the feature in that context, false otherwise.
     */
    public boolean hasSecurityForPatient(PatientContext patientContext) {
        // Schedule, WorkflowStep, Notes and FriendsAndFamilyUpdates have no override and fall back
        // to this false.
        return false;
    }

    /**
     * Whether this feature is shown as a "button plus".
     * @return True for a button plus feature.
     */
    public boolean isButtonPlus() {
        // Only Problems overrides this to return true.
        return false;
    }

    /**
     * Launches a deep link for this instance.
     * @param context The context to use to launch the deep link.
     * @param person The person to associate with the deep link(if needed).
     * @param loggingOriginAction The origin action for this deep link.
     */
    public void launchDeepLinkActivity(Context context, IPEPerson person, String loggingOriginAction) {
        // Default does nothing.
    }
}
