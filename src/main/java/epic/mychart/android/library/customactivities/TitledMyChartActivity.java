package epic.mychart.android.library.customactivities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The base of the SDK's titled screens. It shows the subclass's layout and sets up its views, then
 * restores what was saved or kept over a configuration change and shows the data, loading it first
 * when it is not there yet. A refreshable screen loads its data again each time it comes back.
 */
public abstract class TitledMyChartActivity extends MyChartActivity {
    private boolean _resumedBefore = false;

    /** The layout the screen shows. */
    protected abstract int getLayoutId();

    /** Finds and prepares the views of the layout. */
    protected abstract void setupViews();

    /** Whether the data is there to show without loading. */
    protected abstract boolean isDataAvailable();

    /** Loads the data; the subclass shows it when it arrives. */
    protected abstract void loadData();

    /** Shows the data that is there. */
    protected abstract void displayData();

    /** Whether the data is loaded again each time the screen comes back. */
    protected abstract boolean isRefreshable();

    protected abstract void onSaveState(@NonNull Bundle savedInstanceState);

    protected abstract void onRestoreState(@NonNull Bundle savedInstanceState);

    /** The data kept over a configuration change, or null. */
    @Nullable
    protected abstract Object getRetainedData();

    /** @return true when the kept data was taken back. */
    protected abstract boolean restoreRetainedData(@Nullable Object data);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(getLayoutId());
        setupViews();
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained != null) {
            restoreRetainedData(retained);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has run by now, so it may finish before anything loads.
        if (isFinishing()) {
            return;
        }
        if (isDataAvailable()) {
            displayData();
        } else {
            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_resumedBefore && isRefreshable() && !isFinishing()) {
            loadData();
        }
        _resumedBefore = true;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    @Override
    @Nullable
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        return getRetainedData();
    }
}
