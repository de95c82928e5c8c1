package com.brivitra.patientengagement.core.compose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IComponentFragment
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.util.getRefApi
import com.brivitra.patientengagement.core.compose.bar.CoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * Base [Fragment] component whose UI is hosted in Jetpack Compose.
 */
abstract class ComposableViewComponent: Fragment(), IComponentFragment {

    /**
     * True so that the host forwards insets to handleWindowInsets.
     */
    override fun shouldHandleWindowInsets(): Boolean = true

    // holds the value of the window insets so that they can be passed into the edge-to-edge padding logic
    val insetsState by lazy { mutableStateOf( WindowInsetsCompat.Builder().build()) }

    // tracks how expanded or collapsed the top bar based on the toolbar offset
    private val expandTopBar: MutableFloatState by lazy { mutableFloatStateOf(1.0f) } // value between 1.0f (fully expanded) and 0.0f (fully collapsed)

    override fun onRetainedConfigurationChange() {
    }

    /**
     * Returning false leaves back navigation to the host.
     */
    override fun handleBackNavigation(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // The host toolbar is hidden because this component draws its own CoreTopBar in Compose.
        getComponentHost()?.setToolBarVisibility(false)

        // ensure that the support action bar is hidden since the UI in this ComposableViewComponent's representation is using compose
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }

    /**
     * A host parent fragment takes precedence over a host activity. Null when neither implements
     * IComponentHost.
     */
    open fun getComponentHost(): IComponentHost? = when {
        parentFragment is IComponentHost -> parentFragment as IComponentHost
        context is IComponentHost -> context as IComponentHost
        else -> null
    }

    /**
     * Create the view for this ComposableViewComponent. The [ComposeView] is created in code rather than
     * inflated from an XML layout file.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ComposeView(requireContext()).apply {
            // Dispose of the Composition when the view's LifecycleOwner
            // is destroyed
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            // FragmentContent reads insetsState, so each insets update recomposes the padding.
            setContent { FragmentContent() }
        }
    }

    override fun handleWindowInsets(insets: WindowInsetsCompat, view: View) {
        // Writing the state value is what triggers recomposition. Until the first call, the insets
        // are empty and no edge-to-edge padding applies.
        insetsState.value = insets
    }

    /**
     * Common content for a Compose Fragment Component, such as top bar and layout for the content of the composable screen without the top bar.
     */
    @Composable
    fun FragmentContent() {
        // The right inset is applied around the whole Scaffold, including the bar. The top and
        // left insets are applied only to the content Column.
        Scaffold(
            modifier = SystemBarsUtils.addEdgeToEdgePadding(
                modifier = Modifier,
                windowInsets = insetsState.value,
                insetTop = false,
                insetBottom = false,
                insetLeft = false,
                insetRight = true
            ), // top inset is handled by the Top Bar
            topBar = {
                if (shouldShowTopBar()) {
                    CoreTopBar(
                        title = getTitle(),
                        canExpand = true,
                        expandedAmount = expandTopBar.floatValue,
                        actions = {
                            if (shouldShowCloseButton()) {
                                CoreCloseIconButton(
                                    onClick = {
                                        activity?.finish()
                                    }
                                )
                            }

                            CoreBarMenu()
                        },
                        forcePerson = if (shouldShowUserInfoInNavBar()) {
                            // Null when no Application API is registered or no user context is
                            // set.
                            ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.currentUserContext?.user
                        } else {
                            null
                        },
                        customWindowInsets = insetsState.value
                    )
                }
            }
        ){ innerPadding ->
            val currentPETheme = PEThemeProvider.getCurrentTheme()
            val context = LocalContext.current

            Column(
                modifier = SystemBarsUtils.addEdgeToEdgePadding(
                    modifier = Modifier.background(
                        Color(currentPETheme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR))
                    ),
                    windowInsets = insetsState.value,
                    insetTop = true,
                    insetBottom = false,
                    insetLeft = true,
                    insetRight = false
                ).padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            )
            {
                // 56 matches the 56dp collapse range used by the expand helpers. It is 0 when the
                // ref API asks for the toolbar to be hidden.
                ComposableContent(
                    toolbarHeight = if(getRefApi()?.shouldHideToolBar() == true) 0f else 56f
                )
            }
        }
    }

    /**
     * The title to display in the top bar during composition
     */
    @Composable
    abstract fun getTitle() : String

    open fun shouldShowTopBar() : Boolean {
        return true
    }

    open fun shouldShowCloseButton() : Boolean {
        return true
    }

    open fun shouldShowUserInfoInNavBar() : Boolean {
        return false
    }

    /**
     * Override to declare a composable Fragment's abstracted content.
     */
    @Composable
    abstract fun ComposableContent(toolbarHeight : Float)

    /**
     * Expands or collapses the top bar as the returned LazyList scrolls
     */
    @Composable
    fun expandBasedOnLazyList() : LazyListState {
        // The returned state must be passed to the LazyColumn; otherwise the offsets stay 0 and
        // the bar stays fully expanded.
        val listState = rememberLazyListState()

        // determine the resolved height of the toolbar based on device & density
        val defaultDensity =  LocalDensity.current
        // 56dp is converted to device pixels because the scroll offsets are in pixels.
        val maxHeightPx = with(defaultDensity) { 56.dp.toPx() }

        val firstItemScrollAmount by remember {
            derivedStateOf {
                listState.firstVisibleItemScrollOffset
            }
        }

        val firstItemIndex by remember {
            derivedStateOf {
                listState.firstVisibleItemIndex
            }
        }

        // The scroll offset restarts at 0 for each item, so it only measures distance from the top
        // while item 0 is first; past it, the bar is forced fully collapsed.
        if (firstItemIndex == 0) {
            // Int offset over Float pixels gives float division. At density 2.0 the bar height is
            // 112px, so a 56px scroll gives 0.5 and any scroll of 112px or more clamps to 0 (fully
            // collapsed).
            expandTopBar.floatValue = (1.0f - (firstItemScrollAmount / maxHeightPx.toFloat())).coerceIn(0.0f, 1.0f)
        } else {
            expandTopBar.floatValue = (0.0f)
        }

        return listState
    }

    @Composable
    fun expandBasedOnColumn() : ScrollState {
        // The returned state must be attached to the scrolling Column; otherwise its value stays 0
        // and the bar never collapses.
        val columnState = rememberScrollState()
        val defaultDensity =  LocalDensity.current
        val maxHeightPx = with(defaultDensity) { 56.dp.toPx() }

        val firstItemScrollAmount by remember {
            derivedStateOf {
                columnState.value
            }
        }

        // ScrollState.value is already the absolute pixel distance from the top, so no item-index
        // check is needed. The formula matches the lazy-list version.
        expandTopBar.floatValue = (1.0f - (firstItemScrollAmount / maxHeightPx.toFloat())).coerceIn(0.0f, 1.0f)

        return columnState
    }
}
