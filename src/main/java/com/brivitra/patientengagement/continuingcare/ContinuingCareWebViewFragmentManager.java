/*
 * Shows continuing care details for one encounter in a web view fragment, keeping the encounter in
 * the manager's argument bundle rather than only in a field. onCreateView reads the encounter back
 * and loads a tutorial from a raw JSON resource. onResume registers that tutorial with the
 * fragment and onPause unregisters it, so registration follows the fragment's resumed period.
 * After each page load, the patient's alerts and this feature's badge are invalidated through
 * optional component APIs.
 */
package com.brivitra.patientengagement.continuingcare;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;

public class ContinuingCareWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Bundle key for the encounter; setEncounterContext writes under it and all three lifecycle
     * callbacks read from it, so every use must share this one value.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "ContinuingCareWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    private EncounterContext encounterContext;
    /**
     * Stays null when no encounter was in the arguments at onCreateView; onPause still passes it
     * to unregisterTutorial in that case.
     */
    private PETutorialUIModel tutorialUIModel;

    /**
     * Create a new instance of a ContinuingCareWebViewFragmentManager
     * @param encounterContext The encounter which these continuing care visit details should be displayed for.
     * @return A new instance of a ContinuingCareWebViewFragmentManager
     */
    public static ContinuingCareWebViewFragmentManager newInstance(@NonNull EncounterContext encounterContext) {
        ContinuingCareWebViewFragmentManager fragmentManager = new ContinuingCareWebViewFragmentManager();
        fragmentManager.setEncounterContext(encounterContext);
        return fragmentManager;
    }

    /**
     * Writes only to the arguments bundle; the encounterContext field is filled later from these
     * arguments by onCreateView or onResume.
     */
    public void setEncounterContext(EncounterContext ec) {
        getArgs().putParcelable(KEY_ENCOUNTER_CONTEXT, ec);
    }

    @Override
    public void onCreateView(@NonNull MyChartWebViewFragment fragment) {
        super.onCreateView(fragment);
        // The tutorial is loaded only when a non-null encounter is stored, since loading it needs
        // that encounter.
        if (getArgs().containsKey(KEY_ENCOUNTER_CONTEXT) && getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialUIModel = PETutorialController.loadTutorialFromJsonRes(fragment.getContext(), R.raw.continuingcare_tutorial, encounterContext);
        }
    }

    @Override
    public void onPageFinished(@NonNull MyChartWebViewFragment fragment) {
        super.onPageFinished(fragment);

        Context context = fragment.getContext();
        // Read from the arguments on every page load, independent of whether the field has been
        // set yet.
        EncounterContext encounter = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        if (context == null) {
            return;
        }
        // Each component API is used only when the provider returns a non-null instance; alert
        // invalidation needs only a context, not an encounter.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.invalidateAlertsForPatient(context);
        }
        if (encounter != null) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                myChartNowComponentAPI.invalidateFeatureBadge(context, encounter, "WB_CONTINUINGCARE");
            }
        }
    }

    @Override
    public void onPause(@NonNull MyChartWebViewFragment fragment) {
        super.onPause(fragment);

        PETutorialController.unregisterTutorial(tutorialUIModel);
    }

    @Override
    public void onResume(@NonNull MyChartWebViewFragment fragment) {
        super.onResume(fragment);
        Context context = fragment.getContext();
        // Only the encounter is refilled here; tutorialUIModel keeps whatever onCreateView set,
        // possibly null.
        if (encounterContext == null) {
            encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        if (context == null) {
            return;
        }
        if (encounterContext != null) {
            PETutorialController.registerTutorial(tutorialUIModel, fragment);
        }
    }

    @Override
    public boolean allowLaunchOutsideApp() {
        return false;
    }
}
