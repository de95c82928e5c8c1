/*
 * Holds seven prebuilt row-scoped composable lambdas for a bar's action area. Each one draws a
 * close icon button whose click handler does nothing, and `lambda-1`, `lambda-5` and `lambda-7`
 * also add the bar menu after it. Because they are vals, each lambda is created once and every
 * caller shares that instance.
 */
package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

// Shared action slots for the CoreTopBar previews: a close button, optionally followed by the bar menu.
object `ComposableSingletons$CoreTopBarKt` {

    /**
     * The close button is emitted first, so it comes before the menu in the row's order.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton { }
        CoreBarMenu()
    }

    /**
     * Close button alone, with the same content as `lambda-3`, `lambda-4` and `lambda-6`.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton { }
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton { }
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton { }
    }

    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton { }
        CoreBarMenu()
    }

    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton { }
    }

    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton { }
        CoreBarMenu()
    }
}
