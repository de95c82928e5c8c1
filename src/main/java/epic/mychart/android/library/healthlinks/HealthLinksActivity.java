package epic.mychart.android.library.healthlinks;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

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

    private boolean dataChanged;
    private boolean backgroundAccessChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            SourceWorkflow workflow = SourceWorkflow.getEnum(data == null ? null : data.getQueryParameter("sourceWorkflow"));
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), HealthLinksFragment.newInstance(workflow))
                    .commit();
        }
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
