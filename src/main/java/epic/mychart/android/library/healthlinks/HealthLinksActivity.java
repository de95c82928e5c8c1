package epic.mychart.android.library.healthlinks;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts {@link HealthLinksFragment}. The HEALTH_LINKS deep link (epichttp://healthlinks) opens it,
 * with the workflow in its sourceWorkflow parameter.
 */
public class HealthLinksActivity extends AppCompatActivity {

    /** Why the screen was opened; the value is what deep links and fragment arguments carry. */
    public enum SourceWorkflow {
        OTHER("Other"),
        HEALTH_CONNECT_ONBOARDING("HealthConnectOnboarding"),
        JOB_SCHEDULER_DISCONNECT("JobSchedulerDisconnect"),
        NEW_PERMISSIONS_REQUIRED("NewPermissionsRequired"),
        REQUEST_BACKGROUND_ACCESS("RequestBackgroundAccess");

        private final String value;

        SourceWorkflow(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The workflow with the value, or OTHER. */
        public static SourceWorkflow getEnum(String value) {
            for (SourceWorkflow workflow : values()) {
                if (workflow.value.equals(value)) {
                    return workflow;
                }
            }
            return OTHER;
        }
    }

    private static final String KEY_CONTAINER_ID = "HealthLinksActivity.ContainerId";

    private int containerId;
    private boolean dataChanged;
    private boolean backgroundAccessChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // A restored fragment goes back into a container of the same id.
        containerId = savedInstanceState != null ? savedInstanceState.getInt(KEY_CONTAINER_ID) : View.generateViewId();
        container.setId(containerId);
        setContentView(container);
        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            SourceWorkflow workflow = SourceWorkflow.getEnum(data == null ? null : data.getQueryParameter("sourceWorkflow"));
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), HealthLinksFragment.newInstance(workflow))
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, containerId);
    }

    /** Whether the linked data changed on this screen. */
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** Whether the Health Connect background access changed on this screen. */
    public void setBackgroundAccessChanged(boolean backgroundAccessChanged) {
        this.backgroundAccessChanged = backgroundAccessChanged;
    }
}
