package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * Edge-to-edge helpers: padding for the system bars on the chosen sides, and system bar colors.
 */
object SystemBarsUtils {

    /**
     * Lays the activity out edge to edge: the status bar spacer takes the status bar's height (it
     * and the action bar in the theme's bar colour, when a theme is given), and the root is padded by the other system
     * bars. The main layout and content views sit inside the root and need nothing of their own.
     */
    @JvmStatic
    @JvmOverloads
    fun configureEdgeToEdge(
        activity: Activity,
        statusBar: View?,
        actionBar: View?,
        root: View?,
        mainLayout: View?,
        content: View?,
        theme: IPETheme? = null
    ) {
        root ?: return
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        theme?.getBrandedColor(activity, IPETheme.BrandedColor.BAR_TINT_COLOR)?.let { color ->
            statusBar?.setBackgroundColor(color)
            actionBar?.setBackgroundColor(color)
        }
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBar?.layoutParams = statusBar?.layoutParams?.apply { height = bars.top }
            v.setPadding(bars.left, if (statusBar == null) bars.top else 0, bars.right, bars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Pads the view on all sides by the system bar insets, whenever they change.
     * @param consumeInsets whether the insets stop at this view.
     */
    @JvmStatic
    fun applyEdgeToEdgePaddingAll(view: View, consumeInsets: Boolean) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            if (consumeInsets) WindowInsetsCompat.CONSUMED else insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Pads [modifier] by the system bar insets on each chosen side: the given insets (in px) when
     * there are any, else the window's own.
     */
    @JvmStatic
    @Composable
    fun addEdgeToEdgePadding(
        modifier: Modifier,
        windowInsets: WindowInsetsCompat?,
        insetLeft: Boolean,
        insetTop: Boolean,
        insetRight: Boolean,
        insetBottom: Boolean
    ): Modifier {
        val density = LocalDensity.current
        val direction = LocalLayoutDirection.current
        if (windowInsets != null) {
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            return with(density) {
                modifier.absolutePadding(
                    left = if (insetLeft) bars.left.toDp() else 0.dp,
                    top = if (insetTop) bars.top.toDp() else 0.dp,
                    right = if (insetRight) bars.right.toDp() else 0.dp,
                    bottom = if (insetBottom) bars.bottom.toDp() else 0.dp
                )
            }
        }
        val bars = WindowInsets.systemBars.asPaddingValues()
        return modifier.absolutePadding(
            left = if (insetLeft) bars.calculateLeftPadding(direction) else 0.dp,
            top = if (insetTop) bars.calculateTopPadding() else 0.dp,
            right = if (insetRight) bars.calculateRightPadding(direction) else 0.dp,
            bottom = if (insetBottom) bars.calculateBottomPadding() else 0.dp
        )
    }

    @Composable
    fun Modifier.addEdgeToEdgePadding(windowInsets: WindowInsetsCompat? = null, start: Boolean = true, top: Boolean = true, end: Boolean = true, bottom: Boolean = true): Modifier =
        addEdgeToEdgePadding(this, windowInsets, start, top, end, bottom)

    @JvmStatic
    @Composable
    fun addEdgeToEdgePaddingTop(modifier: Modifier, windowInsets: WindowInsetsCompat? = null): Modifier =
        addEdgeToEdgePadding(modifier, windowInsets, false, true, false, false)

    @JvmStatic
    @Composable
    fun addEdgeToEdgePaddingBottom(modifier: Modifier): Modifier =
        addEdgeToEdgePadding(modifier, null, false, false, false, true)

    /**
     * Colors the system bars with the current theme's status bar tint.
     */
    @Composable
    fun ApplyThemeToSystemBars() =
        ApplyColorToSystemBars(PEThemeProvider.currentTheme.getBrandedColor(IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR))

    /**
     * True where the window draws behind the system bars: Android 15 and later, for an app that targets it.
     */
    val isEdgeToEdgeEnabled: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            (getApplicationApi()?.getAppContext()?.applicationInfo?.targetSdkVersion ?: 0) >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    /**
     * Colors the activity's status bar with the current theme's status bar tint, outside composition.
     */
    @JvmStatic
    fun applyThemeToSystemBars(activity: Activity) = applyThemeToSystemBars(activity, PEThemeProvider.currentTheme)

    /**
     * Lets [image], drawn under the status bar, show through it: the status bar turns transparent.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun ApplyImageBackgroundToStatusBar(image: ImageBitmap) = ApplyColorToSystemBars(Color.Transparent)

    /**
     * Colors the status bar of the window that shows this composition.
     */
    @Composable
    fun ApplyColorToSystemBars(statusBarColor: Color) {
        val view = LocalView.current
        SideEffect {
            @Suppress("DEPRECATION")
            (view.context as? Activity)?.window?.statusBarColor = statusBarColor.toArgb()
        }
    }

    /** Colors the activity's status bar. */
    @JvmStatic
    fun applyColorToSystemBars(activity: Activity, color: Int) {
        @Suppress("DEPRECATION")
        activity.window?.statusBarColor = color
    }

    /** Colors the activity's status bar with the theme's status bar tint. */
    @JvmStatic
    fun applyThemeToSystemBars(activity: Activity, theme: IPETheme) =
        applyColorToSystemBars(activity, theme.getBrandedColor(activity, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR))

    /**
     * Pads the view by the system bar insets on each chosen side, on top of its own padding;
     * [consume] keeps the insets from the view's children.
     */
    @JvmStatic
    fun applyEdgeToEdgePadding(view: View, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean, consume: Boolean) {
        val start = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(start[0] + (if (left) bars.left else 0), start[1] + (if (top) bars.top else 0),
                start[2] + (if (right) bars.right else 0), start[3] + (if (bottom) bars.bottom else 0))
            if (consume) WindowInsetsCompat.CONSUMED else insets
        }
    }
}

