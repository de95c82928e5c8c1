/*
 * Shows a single component fragment under a tool bar, rebuilding it from the class name and
 * arguments packed into the launching intent. makeIntent packs them. onCreate builds the layout in
 * code, adds the fragment on a fresh start and routes back presses to it. The host methods let the
 * tool bar be hidden and the activity be closed.
 */
package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;

import epic.mychart.android.library.R;

/**
 * The activity that hosts one feature fragment (a component) under a tool bar. The intent names the
 * fragment's class and carries its arguments, so the fragment is made again when the activity is.
 */
public class ComponentActivity extends AppCompatActivity implements IComponentHost {
    private static final String EXTRA_FRAGMENT_CLASS = "ComponentActivity.EXTRA_FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "ComponentActivity.EXTRA_FRAGMENT_ARGUMENTS";

    private Toolbar _toolbar;

    /**
     * @param fragment the component to show; its arguments go with the intent.
     */
    @NonNull
    public static Intent makeIntent(@NonNull Context context, @NonNull Fragment fragment) {
        // Only the class name and arguments travel, not the fragment instance. onCreate
        // instantiates a new fragment, so the class must be constructible by the fragment factory.
        return new Intent(context, ComponentActivity.class)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass().getName())
                .putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragment.getArguments());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        _toolbar = new Toolbar(this);
        root.addView(_toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.wp_component_fragment_container);
        // Zero height with weight 1 makes the container fill whatever space the tool bar leaves.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        setSupportActionBar(_toolbar);

        String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        // An intent without a fragment class has nothing to show, so the activity closes at once.
        if (fragmentClass == null) {
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment itself; adding another one
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
            Bundle arguments = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            // commitNow attaches the fragment before onCreate returns, so later lookups by
            // container id find it.
            getSupportFragmentManager().beginTransaction().replace(R.id.wp_component_fragment_container, fragment).commitNow();
        }

        // Back goes to the component first; when it does not handle it, the activity closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.wp_component_fragment_container);
                // If the fragment is not an IComponentFragment, or it returns false, the back
                // press closes the activity.
                if (!(fragment instanceof IComponentFragment) || !((IComponentFragment) fragment).handleBackNavigation()) {
                    finish();
                }
            }
        });
    }

    @Override
    public void setToolBarVisibility(boolean visible) {
        // GONE rather than INVISIBLE hands the tool bar's space to the fragment.
        _toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void closeComponentFragment(int id) {
        // The id is ignored; closing the component closes the whole activity.
        finish();
    }
}
