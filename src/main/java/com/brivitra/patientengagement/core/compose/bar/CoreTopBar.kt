/*
 * Draws a branded top bar with a custom status-bar strip and an optional second row that slides
 * down and fades in as expandedAmount grows from 0 to 1. CoreTopBar resolves the theme, tints the
 * system bars, works out the status bar height, and paints a spacer of that height. It then stacks
 * CoreTopBarRow1 and, when expansion is allowed and positive, CoreTopBarRow2 inside one Box. Both
 * rows show a title next to a person photo through TitleWithUserPhoto. The preview functions
 * render the bar at several expansion levels.
 */
package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.component.util.refApi
import com.brivitra.patientengagement.core.compose.MyChartActivityTitleText
import com.brivitra.patientengagement.core.compose.image.EpicOrgBarLogo
import com.brivitra.patientengagement.core.compose.image.PersonPhoto
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * Composable used for top bar of MyChart Compose scaffolds
 *
 * @param title Title for top bar. Will default to user nickname if null
 * @param canExpand If the top bar should have a second row for more detailed title
 * @param expandedAmount Value between 0-1 to indicate the height of the top bar [0 = 1 row, 1 = 2 rows]
 * @param actions RowScope of actions to display at the end of the top bar
 * @param forcePerson IPEPerson to override default user/patient spotlight
 * @param theme IPETheme provided by Composable hierarchy
 */
@Composable
fun CoreTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    canExpand: Boolean,
    expandedAmount: Float = 1f,
    actions: @Composable RowScope.() -> Unit,
    forcePerson: IPEPerson? = null,
    theme: IPETheme? = null,
    customWindowInsets: WindowInsetsCompat? = null
) {
    // A local var is needed because parameters are read-only; the toolbar-hide check below may
    // turn expansion off.
    var shouldCanExpand = canExpand
    val myTheme = theme ?: PEThemeProvider.currentTheme

    // The comparison with true means a null refApi or a null result leaves expansion as requested.
    if (refApi?.shouldHideToolBar() == true){
        shouldCanExpand = false
    }

    // One color feeds both the system bar call and the spacer below, so the drawn strip matches
    // the system bars.
    val systemBarTintColor = myTheme.getBrandedColor(IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
    //apply color to status bar and navigation bar
    SystemBarsUtils.ApplyColorToSystemBars(
        statusBarColor = systemBarTintColor
    )

    val density = LocalDensity.current
    // Custom insets come in pixels and are turned into dp with the current density; at density 2,
    // the preview's 150 px top inset gives 75 dp.
    val statusBarTopPadding = if (customWindowInsets != null){
        // When using custom window insets, calculate the status bar height from the provided insets
        val systemBarsInsets = customWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Add status bar inset to the padding
        // Convert the top px value to DP
        with(density) { systemBarsInsets.top.toDp() }
    } else {
        //system default status bar height
        WindowInsets.systemBars.asPaddingValues().calculateTopPadding()
    }

    // Box stacks its children from the same top-left corner, so the spacer and the content box
    // overlap rather than sit one after the other.
    Box(){
        //custom status bar
        Spacer(modifier = modifier
            .background(systemBarTintColor)
            .fillMaxWidth()
            .height(statusBarTopPadding)
        )

        // The caller's modifier is applied here as well as to the spacer above.
        Box (
            modifier = SystemBarsUtils.addEdgeToEdgePadding(
                modifier,
                customWindowInsets,
                false,
                true,
                false,
                false)
                .background(Color.Transparent)
        ) {
            // The first row is always composed, whatever the expansion.
            CoreTopBarRow1(
                title = title,
                canExpand = shouldCanExpand,
                expandedAmount = expandedAmount,
                actions = actions,
                forcePerson = forcePerson,
                theme = myTheme,
                customWindowInsets = customWindowInsets
            )
            // At expandedAmount 0 the second row is not composed at all, so a fully collapsed bar
            // holds only the first row.
            if(shouldCanExpand && expandedAmount > 0) {
                Layout(
                    content = {
                        CoreTopBarRow2(
                            title = title,
                            expandedAmount = expandedAmount,
                            person = forcePerson,
                            theme = myTheme,
                            customWindowInsets = customWindowInsets
                        )
                    },
                    measurePolicy = remember(expandedAmount) {
                        // The policy is rebuilt whenever expandedAmount changes, because it
                        // captures that value; it measures the single child with the parent's
                        // constraints and reports the child's own height, so the offset below does
                        // not enlarge this layout.
                        MeasurePolicy { measurables: List<Measurable>, constraints: Constraints ->
                            val placeable = measurables[0].measure(constraints)
                            layout(
                                width = constraints.maxWidth,
                                height = placeable.height
                            ) {
                                // The row is pushed down by its height times the amount: a 56 px
                                // row at 0.5 lands 28 px down, and at 1 it sits a full row lower.
                                placeable.placeRelative(
                                    IntOffset(
                                        x = 0,
                                        y = (placeable.height * expandedAmount).toInt()
                                    )
                                )
                            }
                        }
                    }
                )
            }

        }
    }
}

/**
 * Lays out one TopAppBar row with zero start and end padding, and splits its width by weight 1:2:1
 * into an empty leading spacer, a middle slot and the actions. The middle slot shows the
 * organization logo once the bar is expanded past 0.3 and shows the title otherwise.
 */
@Composable
private fun CoreTopBarRow1(
    modifier: Modifier = Modifier,
    title: String?,
    canExpand: Boolean,
    expandedAmount: Float,
    actions: @Composable RowScope.() -> Unit,
    forcePerson: IPEPerson?,
    theme: IPETheme,
    customWindowInsets: WindowInsetsCompat? = null
) {
    TopAppBar (
        modifier = modifier,
        backgroundColor = theme.getBrandedColor(IPETheme.BrandedColor.BAR_TINT_COLOR),
        contentPadding = PaddingValues(start = 0.dp, end = 0.dp)  // Remove the default padding
    ) {
        Row(modifier = SystemBarsUtils.addEdgeToEdgePadding(
            Modifier,
            customWindowInsets,
            true,
            false,
            true,
            false
        )
        ) {
            Spacer(modifier = Modifier.weight(1f))
            // The alpha (expandedAmount - 0.3) / 0.7 maps 0.3..1 onto 0..1, so at 0.65 the logo is
            // drawn at alpha 0.5. The logo fades in from nothing instead of appearing at once when
            // it replaces the title.
            if(canExpand && expandedAmount > 0.3f) {
                Box(
                    modifier = Modifier
                        .alpha((expandedAmount - 0.3f) / 0.7f)
                        .padding(6.dp)
                        .align(Alignment.CenterVertically)
                        .weight(2f)
                ) {
                    EpicOrgBarLogo()
                }
            }else {
                // This branch runs when the bar cannot expand or is at or below 0.3, and puts the
                // title with the photo in the first row.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .weight(2f)
                ) {
                    TitleWithUserPhoto(
                        modifier = Modifier.align(alignment = Alignment.Center),
                        title = title,
                        person = forcePerson,
                        theme = theme
                    )
                }
            }
            // The actions fill the last quarter of the width and are pushed to the end edge.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .align(Alignment.CenterVertically)
                    .weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions()
            }
        }
    }
}

/**
 * Draws the second, larger title row. Its alpha equals expandedAmount, so at 0.75 it is drawn at
 * three-quarter opacity, and its zero elevation sets no shadow on this row.
 */
@Composable
private fun CoreTopBarRow2(
    modifier: Modifier = Modifier,
    title: String?,
    expandedAmount: Float,
    person: IPEPerson?,
    theme: IPETheme,
    customWindowInsets: WindowInsetsCompat? = null
) {
    TopAppBar(
        modifier = modifier.alpha(alpha = expandedAmount),
        backgroundColor = theme.getBrandedColor(IPETheme.BrandedColor.BAR_TINT_COLOR),
        elevation = 0.dp
    ) {
        Row (modifier = SystemBarsUtils.addEdgeToEdgePadding(
            Modifier,
            customWindowInsets,
            true,
            false,
            true,
            false
        )
        ) {
            // The same modifier parameter is used for the TopAppBar, this Box and the title;
            // callers here pass none, so each gets the default Modifier.
            Box(
                modifier = modifier
                    .fillMaxSize()
            ) {
                TitleWithUserPhoto(
                    modifier = modifier.align(Alignment.Center),
                    title = title,
                    person = person,
                    theme = theme
                )
            }
        }
    }
}

/**
 * Draws a 30 dp person photo followed by the title text, centered vertically in the full height
 * available.
 */
@Composable
private fun TitleWithUserPhoto(
    modifier: Modifier = Modifier,
    title: String?,
    person: IPEPerson?,
    theme: IPETheme
) {
    // The person is chosen in this order: an explicit person, then the current patient, then the
    // current user; it is null if all are absent.
    val displayedPerson = person ?: applicationApi?.currentPatientContext?.patient
    ?: applicationApi?.currentUserContext?.user
    // An explicit title wins, then the chosen person's nickname, and finally an empty string, so
    // the text is never null.
    val displayedTitle = title ?: displayedPerson?.nickname ?: ""

    Row (
        modifier = modifier
            .fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonPhoto(
            modifier = Modifier.size(30.dp),
            person = displayedPerson
        )
        MyChartActivityTitleText(
            text = displayedTitle,
            theme = theme
        )
    }
}

/**
 * The custom insets of 150 px on each side take the custom-insets branch for the status bar height
 * and padding.
 */
@Preview
@Composable
private fun CoreTopBarExpandedPreview() {
    CoreTopBar(
          title = "Title"
        , canExpand = true
        , expandedAmount = 1f
        , actions = {}
        , customWindowInsets = WindowInsetsCompat.Builder().setInsets(
            WindowInsetsCompat.Type.systemBars(), Insets.of(150,150,150,150)).build()
    )
}

@Preview
@Composable
private fun CoreTopBarPartial75Preview() {
    CoreTopBar(
        title = "Title"
        , canExpand = true
        , expandedAmount = 0.75f
        , actions = {
        }
    )
}

@Preview
@Composable
private fun CoreTopBar50Preview() {
    CoreTopBar(
        title = "Title"
        , canExpand = true
        , expandedAmount = 0.5f
        , actions = {
        }
    )
}

/**
 * At 0.25 the amount is below the 0.3 threshold, so the first row shows the title while the second
 * row is still drawn at 0.25 alpha.
 */
@Preview
@Composable
private fun CoreTopBarSwitched25Preview() {
    CoreTopBar(
        title = "Title"
        , canExpand = true
        , expandedAmount = 0.25f
        , actions = {
        }
    )
}

@Preview
@Composable
private fun CoreTopBarLongTitleExpandedPreview() {
    // With expandedAmount left at its default of 1, the long title is shown only in the second
    // row, and the first row holds the logo.
    CoreTopBar(
          title = "Title, Long Title, Very Long Title, Very Very Long Title"
        , canExpand = true
        , actions = {
        }
    )
}

@Preview
@Composable
private fun CoreTopBarCollapsedPreview() {
    // At 0 the second row is skipped and the first row shows the title.
    CoreTopBar(
          title = "Title"
        , canExpand = true
        , expandedAmount = 0f
        , actions = {
        }
    )
}

@Preview
@Composable
private fun CoreTopBarLongTitleCollapsedPreview() {
    // With expansion disabled the long title appears only in the first row's half-width middle
    // slot.
    CoreTopBar(
          title = "Title, Long Title, Very Long Title, Very Very Long Title"
        , canExpand = false
        , actions = {
        }
    )
}
