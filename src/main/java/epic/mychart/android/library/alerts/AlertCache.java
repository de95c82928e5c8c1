/*
 * Keeps one process-wide map from patient identifier to that patient's alerts and hands them out
 * as copies.
 */
package epic.mychart.android.library.alerts;

import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The alerts last loaded for each patient.
 */
public final class AlertCache {
    private static final AlertCache INSTANCE = new AlertCache();
    private final Map<String, List<Object>> alerts = new HashMap<>();

    public static AlertCache getInstance() {
        return INSTANCE;
    }

    public List<Object> getCachedAlertsForPatient(IPEPatient patient) {
        List<Object> cached = alerts.get(patient.getIdentifier());
        // Each call returns a new list, so callers can change it without touching the cache; a
        // patient with no entry gets an empty list.
        return cached != null ? new ArrayList<>(cached) : new ArrayList<>();
    }
}
