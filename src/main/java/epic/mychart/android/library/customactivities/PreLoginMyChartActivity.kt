package epic.mychart.android.library.customactivities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the screens shown before login. A subclass restores its state, sets up its views
 * and loads its data through the hooks below; the data it hands to [retainData] survives a
 * configuration change and comes back through [restoreRetainedData].
 */
abstract class PreLoginMyChartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let { restoreInstanceState(it) }
        @Suppress("DEPRECATION")
        val restored = restoreRetainedData(lastCustomNonConfigurationInstance)
        setupFromSavedState(savedInstanceState)
        setupViews()
        if (!restored || !isDataLoaded()) {
            loadData()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isDataLoaded() && isReadyToShow()) {
            refreshData()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRetainCustomNonConfigurationInstance(): Any? = retainData()

    /** Ends the splash screen: the activity finishes without a closing animation. */
    protected fun finishSplash() {
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    protected abstract fun restoreInstanceState(savedInstanceState: Bundle)

    /** @return true when [data] restored the activity's data, so it need not load again. */
    protected abstract fun restoreRetainedData(data: Any?): Boolean

    protected abstract fun setupFromSavedState(savedInstanceState: Bundle?)

    protected abstract fun loadData()

    protected abstract fun setupViews()

    protected abstract fun isDataLoaded(): Boolean

    protected abstract fun isReadyToShow(): Boolean

    protected abstract fun retainData(): Any?

    protected abstract fun refreshData()
}
