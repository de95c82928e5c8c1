/*
 * Lays out a full-screen, multi-step workflow screen in Jetpack Compose. It has a decorated header
 * with a curved edge, placed beside or above a content column that holds navigation links,
 * progress dots and caller-supplied body and button slots. CapturedWorkflowView measures its box
 * and uses a side-by-side Row when the box is wider than tall, otherwise a stacked Column, and
 * passes that orientation flag down to HeaderView and ContentView. HeaderView puts
 * HeaderBackgroundImage underneath the title row and header image slot; that background tiles a
 * drawable inside the path from calculateNegativeSpace and strokes a blurred shadow along the same
 * curve. Back, cancel and system-back presses go only to optional callbacks on
 * CapturedWorkflowDetails, so the screen keeps no workflow state of its own.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import kotlin.math.max

/**
 * Sample with a header image, back and cancel links, and step 1 of 4 in the progress dots; the
 * other samples change only the header slot name or drop the header.
 */
@Composable
private fun PreviewCapturedWorkflowView() {
    // One remembered state is handed to both buttons, so flipping it enables or disables them
    // together; remember keeps the value across recompositions.
    val isDisabled = remember { mutableStateOf(false) }
    CapturedWorkflowView(
        details = CapturedWorkflowDetails(
            activityTitle = "Activity Title",
            headerImageContent = { ImageSlot(name = "header-image") },
            bodyContent = {
                MyChartText(
                    text =
                        """Body Content body content body content body
                         | content body content body content body content body content""".trimMargin()
                )
            },
            buttonContent = {
                val buttonDetails = listOf(
                    ButtonDetail(
                        text = "Positive Action",
                        action = { },
                        buttonDisabled = isDisabled
                    ),
                    ButtonDetail(
                        text = "Neutral Action",
                        action = { },
                        buttonPriority = ButtonPriority.TERTIARY,
                        buttonTone = ButtonTone.NEUTRAL,
                        buttonDisabled = isDisabled
                    )
                )

                BasicButtonView(details = buttonDetails)
            },
            progressDots = ProgressDotDetails(0, 4),
            showBackButton = true,
            showCancelButton = true
        )
    )
}

/**
 * Same details as the first sample except that the header slot is named for the clipped image.
 */
@Composable
private fun PreviewCapturedWorkflowViewClipped() {
    val isDisabled = remember { mutableStateOf(false) }
    CapturedWorkflowView(
        details = CapturedWorkflowDetails(
            activityTitle = "Activity Title",
            headerImageContent = { ImageSlot(name = "header-image-clipped") },
            bodyContent = {
                MyChartText(
                    text =
                        """Body Content body content body content body
                         | content body content body content body content body content""".trimMargin()
                )
            },
            buttonContent = {
                val buttonDetails = listOf(
                    ButtonDetail(
                        text = "Positive Action",
                        action = { },
                        buttonDisabled = isDisabled
                    ),
                    ButtonDetail(
                        text = "Neutral Action",
                        action = { },
                        buttonPriority = ButtonPriority.TERTIARY,
                        buttonTone = ButtonTone.NEUTRAL,
                        buttonDisabled = isDisabled
                    )
                )

                BasicButtonView(details = buttonDetails)
            },
            progressDots = ProgressDotDetails(0, 4),
            showBackButton = true,
            showCancelButton = true
        )
    )
}

/**
 * The layout branch is picked from measured constraints, not from this function's name, so this
 * sample renders side by side only when the host gives it more width than height.
 */
@Composable
private fun PreviewLandscapeCapturedWorkflowView() {
    val isDisabled = remember { mutableStateOf(false) }
    CapturedWorkflowView(
        details = CapturedWorkflowDetails(
            activityTitle = "Activity Title",
            headerImageContent = { ImageSlot(name = "header-image") },
            bodyContent = {
                MyChartText(
                    text =
                        """Body Content body content body content body
                         | content body content body content body content body content""".trimMargin()
                )
            },
            buttonContent = {
                val buttonDetails = listOf(
                    ButtonDetail(
                        text = "Positive Action",
                        action = { },
                        buttonDisabled = isDisabled
                    ),
                    ButtonDetail(
                        text = "Neutral Action",
                        action = { },
                        buttonPriority = ButtonPriority.TERTIARY,
                        buttonTone = ButtonTone.NEUTRAL,
                        buttonDisabled = isDisabled
                    )
                )

                BasicButtonView(details = buttonDetails)
            },
            progressDots = ProgressDotDetails(0, 4),
            showBackButton = true,
            showCancelButton = true
        )
    )
}

/**
 * A null header image shrinks the header to its 15% share and, in landscape, moves the title into
 * the content row.
 */
@Composable
private fun PreviewCapturedWorkflowNoHeaderView() {
    val isDisabled = remember { mutableStateOf(false) }
    CapturedWorkflowView(
        details = CapturedWorkflowDetails(
            activityTitle = "Activity Title",
            headerImageContent = null,
            bodyContent = {
                MyChartText(
                    text =
                        """Body Content body content body content body
                         | content body content body content body content body content""".trimMargin()
                )
            },
            buttonContent = {
                val buttonDetails = listOf(
                    ButtonDetail(
                        text = "Positive Action",
                        action = { },
                        buttonDisabled = isDisabled
                    ),
                    ButtonDetail(
                        text = "Neutral Action",
                        action = { },
                        buttonPriority = ButtonPriority.TERTIARY,
                        buttonTone = ButtonTone.NEUTRAL,
                        buttonDisabled = isDisabled
                    )
                )

                BasicButtonView(details = buttonDetails)
            },
            progressDots = ProgressDotDetails(0, 4),
            showBackButton = true,
            showCancelButton = true
        )
    )
}

/**
 * Null-header sample sized by whatever space the host provides, like the landscape sample above.
 */
@Composable
private fun PreviewLandscapeCapturedWorkflowNoHeaderView() {
    val isDisabled = remember { mutableStateOf(false) }
    CapturedWorkflowView(
        details = CapturedWorkflowDetails(
            activityTitle = "Activity Title",
            headerImageContent = null,
            bodyContent = {
                MyChartText(
                    text =
                        """Body Content body content body content body
                        |content body content body content body content body content""".trimMargin()
                )
            },
            buttonContent = {
                val buttonDetails = listOf(
                    ButtonDetail(
                        text = "Positive Action",
                        action = { },
                        buttonDisabled = isDisabled
                    ),
                    ButtonDetail(
                        text = "Neutral Action",
                        action = { },
                        buttonPriority = ButtonPriority.TERTIARY,
                        buttonTone = ButtonTone.NEUTRAL,
                        buttonDisabled = isDisabled
                    )
                )

                BasicButtonView(details = buttonDetails)
            },
            progressDots = ProgressDotDetails(0, 4),
            showBackButton = true,
            showCancelButton = true
        )
    )
}

/**
 * The isLandscape parameter here only decides whether the back handler is installed; the layout
 * orientation is measured from constraints below. customWindowInsets is forwarded only to the
 * header's top padding.
 */
@Composable
@SuppressWarnings("LongMethod")
fun CapturedWorkflowView(
    details: CapturedWorkflowDetails,
    customWindowInsets: WindowInsetsCompat? = null,
    isLandscape: Boolean = true
) {
    // With the default isLandscape of true this is always true, so the handler is installed unless
    // a caller passes false and also hides the back button.
    val showPortrait =
        isLandscape || details.showBackButton
    if (showPortrait) {
        // While enabled, this handler takes system back presses away from the default back
        // behavior. The system callback runs first, and the back-link callback runs second only
        // when the back link is shown.
        BackHandler(enabled = true) {
            details.onSystemBackButtonPressed?.invoke()
            if (details.showBackButton) {
                details.onBackButtonPressed?.invoke()
            }
        }
    }

    // System bar theming is applied on every composition of this screen, before any layout.
    SystemBarsUtils.ApplyThemeToSystemBars()

    BoxWithConstraints(modifier = Modifier.background(color = colorResource(R.color.wp_ExtremelyLightGrey)),
        propagateMinConstraints = false) {
        // The value is overwritten on every composition from the measured size, so it always
        // follows the current constraints; equal width and height count as portrait.
        val isLandscapeState = remember { mutableStateOf(false) }
        isLandscapeState.value = (maxWidth > maxHeight)

        // Landscape example: at 800dp of width with a header image, header and content get 400dp
        // each; without one the header gets 120dp and the content 680dp. The portrait value is
        // never read, because the Column branch sizes the header by height.
        val headerWidthRatio = when (isLandscapeState.value) {
            true -> if (details.headerImageContent == null) 0.15f else 0.5f
            false -> 0.15f} // 15% of the width

        if (isLandscapeState.value) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight makes the two panes split the Row width in the ratio above, regardless of
                // their preferred widths.
                HeaderView(
                    details = details,
                    isLandscape = isLandscapeState.value,
                    modifier = Modifier.weight(headerWidthRatio),
                    customWindowInsets = customWindowInsets,
                )
                ContentView(
                    details = details,
                    isLandscape = isLandscapeState.value,
                    modifier = Modifier.weight(1 - headerWidthRatio),
                )
            }
        } else {
            // Example at 800dp of height: no header image gives a 120dp header, otherwise 800 /
            // 2.5 = 320dp.
            val headerHeight = when (details.headerImageContent) {
                null -> maxHeight * .15f // 15% of the height
                else -> maxHeight / 2.5f
            }

            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The higher zIndex draws the header, including its blurred curved edge, above the
                // content that follows it in the Column.
                HeaderView(
                    details = details,
                    isLandscape = isLandscapeState.value,
                    modifier = Modifier.zIndex(2f).height(headerHeight),
                    customWindowInsets = customWindowInsets,
                )
                ContentView(
                    details = details,
                    isLandscape = isLandscapeState.value,
                    modifier = Modifier.zIndex(1f),
                )
            }
        }
    }

}

/**
 * Stacks the tiled background, then a column padded for the top inset that holds the title row,
 * the caller's header image slot and a trailing spacer. The caller's modifier (weight or height)
 * is applied to both nested boxes and, with fillMaxSize, to the inset box.
 */
@Composable
@SuppressWarnings("LongMethod")
private fun HeaderView(
    details: CapturedWorkflowDetails,
    isLandscape: Boolean,
    modifier: Modifier,
    customWindowInsets: WindowInsetsCompat?,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn first, so everything after it in this Box paints on top.
            HeaderBackgroundImage(
                modifier = Modifier.fillMaxSize(),
                isLandscape = isLandscape,
            )
            // Add padding to account for system bars
            Box(
                modifier = SystemBarsUtils.addEdgeToEdgePaddingTop(
                    modifier.fillMaxSize(),
                    customWindowInsets
                ),
                contentAlignment = Alignment.TopStart
            ) {
                // The order of children here sets the vertical order: leading spacers, title row,
                // header image, trailing spacer.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In portrait the two spacers give 4dp plus 16dp; in landscape there is a
                    // single 32dp gap, because vertical padding on an empty spacer counts on both
                    // sides.
                    if (!isLandscape) Spacer(Modifier.height(4.dp))
                    Spacer(Modifier.padding(vertical = if (isLandscape) 16.dp else 8.dp))
                    // Portrait always shows the title row; the landscape view shows it only when a
                    // header image exists.
                    when (isLandscape) {
                        true -> LandscapeActivityHeaderView(
                            details = details,
                            isLandscape = isLandscape,
                        )

                        false -> PortraitActivityHeaderView(
                            details = details,
                            isLandscape = isLandscape,
                        )
                    }
                    // In landscape, the 20dp end padding keeps the image clear of the curved right
                    // edge.
                    Box(
                        modifier = Modifier.padding(end = if (isLandscape) 20.dp else 0.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The slot receives the orientation so the caller can size its image; a
                        // null slot draws nothing here.
                        details.headerImageContent?.invoke(isLandscape)
                    }

                    // In landscape the spacer takes a weighted share of the leftover column
                    // height; in portrait it is a fixed 64dp (32dp above and below).
                    Spacer(
                        modifier =
                            if (isLandscape) {
                                Modifier.weight(0.08f)
                            } else {
                                Modifier.padding(vertical = 32.dp)
                            },
                    )
                }
            }
        }
    }
}

/**
 * Builds the closed fill region of the header: a rectangle whose right edge (landscape) or bottom
 * edge (portrait) is replaced by a quadratic curve that bows outward, with its ends inset by
 * curveAmt. horizOffset pushes the left edge (and in portrait also the right edge) past the
 * canvas; the caller here leaves it at 0.
 */
fun calculateNegativeSpace(
    horizOffset: Float = 0f,
    len: Float,
    wid: Float,
    curveAmt: Float,
    isLandscape: Boolean
): AndroidPath {
    val path = AndroidPath()
    // Define the filled shape path
    path.moveTo(-horizOffset, 0f) // Top-left corner
    if (isLandscape) {
        // The straight top edge stops curveAmt short of the right side, where the curve begins.
        path.lineTo(wid - curveAmt, 0f) // Top-right corner
        // The control point sits beyond the curve's ends, so the edge bows right. Example: wid 400
        // and curveAmt 64 put both ends at x 336 and the control at x 426; a quadratic curve
        // reaches halfway to its control, so its mid-height point lands at x 381, inside the 400px
        // canvas.
        path.quadraticBezierTo(wid + (curveAmt / 2) - 6, len / 2, wid - curveAmt, len) // Negative curve
        path.lineTo(-horizOffset, len) // Bottom-left corner

    } else {
        // In portrait the path runs down the left side to curveAmt above the bottom.
        path.lineTo(-horizOffset, len - curveAmt) // left corner
        // Example: len 320 and curveAmt 64 put the ends at y 256 and the control at y 346, so the
        // lowest point of the curve, at the horizontal center, is y 301, above the 320px bottom.
        path.quadraticBezierTo(wid / 2, len + (curveAmt / 2) - 6, wid + horizOffset, len - curveAmt) // Negative curve
        // The path rises up the right side to the top; close then joins it back to the top-left
        // start.
        path.lineTo(wid + horizOffset, 0f) // Top-right corner
    }
    path.close() // Close the path to make the fill work.
    return path
}

/**
 * Three-slot title row weighted 1, 2, 1 so the title stays centered whether back, cancel or both
 * links show; the spacer branches fill the slot of a missing link. Example: back shown and cancel
 * hidden gives back, title, spacer, so the title spans the middle half. With isLandscape true
 * every link check fails, and only the title or its spacer remains.
 */
@Composable
private fun PortraitActivityHeaderView(
    modifier: Modifier = Modifier,
    details: CapturedWorkflowDetails,
    isLandscape: Boolean,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Back Button
        if (details.showBackButton && !isLandscape) {
            MyChartText(
                text = LocalContext.current.getString(R.string.wp_core_onboarding_back),
                ramp = FontRamp.Link,
                align = TextAlign.Start,
                modifier = Modifier.weight(1f)
                    .padding(start = 16.dp)
                    .clickable {
                        details.onBackButtonPressed?.invoke()
                    }
            )
        } else if (details.showCancelButton && !isLandscape) {
            // This placeholder is added only when cancel is shown, to balance the right-hand link;
            // with neither link shown, no left slot is added.
            Spacer(modifier = Modifier.weight(1f))
        }

        // An empty title is replaced by a spacer of weight 1, not 2.
        if (details.activityTitle.isNotEmpty()) {
            MyChartText(
                text = details.activityTitle,
                ramp = FontRamp.Subtle,
                align = TextAlign.Center,
                modifier = Modifier.padding(bottom = 8.dp).semantics {
                    // Marks the title as a heading for accessibility navigation.
                    heading()
                }.weight(2f)
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }

        // Cancel Button
        if (details.showCancelButton && !isLandscape) {
            MyChartText(
                text = LocalContext.current.getString(R.string.wp_captured_workflow_cancel),
                ramp = FontRamp.Link,
                align = TextAlign.End,
                modifier = Modifier.weight(1f)
                    .padding(end = 16.dp)
                    .clickable {
                        details.onCancelButtonPressed?.invoke()
                    }
            )
        } else if (details.showBackButton && !isLandscape) {
            // Placeholder that balances the back link when cancel is hidden.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * In landscape the title sits in the header only when a header image exists; otherwise ContentView
 * draws it, so the title appears once in either case. Passing isLandscape true suppresses the
 * shared row's links, because ContentView shows them in landscape.
 */
@Composable
private fun LandscapeActivityHeaderView(details: CapturedWorkflowDetails, isLandscape: Boolean) {

    if (details.headerImageContent != null) {
        PortraitActivityHeaderView(
            modifier = Modifier.padding(end = 20.dp),
            details = details,
            isLandscape = isLandscape,
        )
    }
}

/**
 * Paints the header background as two canvas layers that share curveAmt: a blurred gray stroke
 * along the curved edge, then the tiled drawable clipped to calculateNegativeSpace. Both layers
 * read the canvas size at draw time, so the shape follows the header's current size.
 */
@Composable
private fun HeaderBackgroundImage(
    modifier: Modifier,
    isLandscape: Boolean
) {
    val context = LocalContext.current
    // The drawable is decoded on every recomposition of this function and converted for Compose
    // drawing.
    val imageBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.captured_workflow_icon_background
    ).asImageBitmap()
    // Converts 32dp to pixels (64px at density 2), so the depth of the curve scales with screen
    // density.
    val curveAmt = (32 * LocalContext.current.resources.displayMetrics.density)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        //Draw an edge to indicate the border
        Canvas(modifier = modifier.blur(4.dp), onDraw = {
            val len = size.height
            val wid = size.width
            val shadowColor = Color.Gray

            val path = AndroidPath()
            if (isLandscape) {
                // Traces the same curve as the landscape edge in calculateNegativeSpace, as an
                // open path so only the edge is stroked.
                path.moveTo(wid - curveAmt, 0f) // Top-right corner
                path.quadraticBezierTo(
                    wid + (curveAmt / 2) - 6,
                    len / 2,
                    wid - curveAmt,
                    len
                ) // Curved edge
            } else {
                // Traces the same curve as the portrait bottom edge of the fill path.
                path.moveTo(0f, len - curveAmt) // bottom-left corner
                path.quadraticBezierTo(
                    wid / 2,
                    len + (curveAmt / 2) - 6,
                    wid,
                    len - curveAmt
                ) // Curved edge
            }
            // Determine stroke width based on screen density
            val strokeWidth = 2f * density
            drawPath(
                path = path,
                color = shadowColor,
                style = Stroke(width = max(strokeWidth, 4f))
            )
        })


        // Draw the background image
        Canvas(modifier = modifier, onDraw = {
            val len = size.height
            val wid = size.width
            val path = calculateNegativeSpace(
                len = len,
                wid = wid,
                curveAmt = curveAmt,
                isLandscape = isLandscape
            )

            val canvas = drawContext.canvas
            val originalSize = drawContext.size
            canvas.save()
            try {
                // Intersect clipping confines the tiles that follow to the fill shape, leaving the
                // area past the curve to the stroke and the screen background.
                drawContext.transform.clipPath(path, ClipOp.Intersect)
                val imageWidth = imageBitmap.width
                val imageHeight = imageBitmap.height
                // Each tile advances by the bitmap's own pixel size, so no scaling is applied.
                val stepX = imageWidth.toFloat()  // horizontal step for the drawings
                val stepY = imageHeight.toFloat() // vertical step for the drawings
                // One column and one row beyond the whole-tile count cover the leftover strip, and
                // the clip and canvas bounds trim the overflow. Example: a width of 1080 with
                // 200px tiles gives 5 + 1 = 6 columns, spanning 0 to 1200.
                for (i in 0 until (wid / stepX).toInt() + 1) {
                    // The row count is computed inside each column from the same height, so every
                    // column gets the same number of tiles.
                    val partialTile = ((len / stepY).toInt())
                    for (j in 0 until partialTile + 1) {
                        // Tiles are placed on a grid that starts at the top-left origin.
                        drawImage(
                            image = imageBitmap,
                            dstOffset = IntOffset((i * stepX).toInt(), (j * stepY).toInt())
                        )
                    }

                }

            } finally {
                // Restoring in finally pops the clip even when a draw call throws, so later
                // drawing on this canvas is not clipped; the saved size is put back as well.
                drawContext.canvas.restore()
                drawContext.size = originalSize
            }
        })
    }
}

/**
 * Content pane: fills its slot, applies the bottom system-bar padding outside 20dp side and 16dp
 * bottom padding, and gives the body column all the height left over after the button box.
 */
@Composable
@SuppressWarnings("LongMethod")
private fun ContentView(
    details: CapturedWorkflowDetails,
    isLandscape: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier = SystemBarsUtils.addEdgeToEdgePaddingBottom(modifier.fillMaxSize())
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Body content
        Column(
            modifier = Modifier.weight(1f, true),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // back button in landscape
            Row(
                modifier = Modifier
                    .padding(top = if (isLandscape) 32.dp else 8.dp)
                    .fillMaxWidth(),
                horizontalArrangement = when (isLandscape) {
                    // Landscape row order is back link, flexible spacer, title (only without a
                    // header image), dots, flexible spacer, cancel link; the two weight-1 spacers
                    // center the title and dots between the links.
                    true -> Arrangement.spacedBy(8.dp)
                    // Portrait shows only the progress dots here, centered, because the links and
                    // title live in the header.
                    false -> Arrangement.Center
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (isLandscape) {
                    if (details.showBackButton) {
                        MyChartText(
                            text = LocalContext.current.getString(R.string.wp_core_onboarding_back),
                            ramp = FontRamp.Link,
                            align = TextAlign.Start,
                            modifier = Modifier.clickable {
                                details.onBackButtonPressed?.invoke()
                            }
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                }
                // Title, for landscape when the title isn't in the header container
                if (isLandscape && details.headerImageContent == null && details.activityTitle.isNotEmpty()) {
                    MyChartText(
                        text = details.activityTitle,
                        modifier = Modifier.semantics {
                            heading()
                        },
                        ramp = FontRamp.Subtle,
                        align = TextAlign.Center
                    )
                }

                // The padded box is laid out even when progressDots is null, so the row still
                // keeps 16dp of vertical space.
                Box(
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                    contentAlignment = if (isLandscape) Alignment.CenterStart else Alignment.Center
                ) {
                    details.progressDots?.let {
                        ProgressDotsView(
                            details = it,
                            isLandscape = isLandscape,
                        )
                    }
                }


                if (isLandscape) {
                    Spacer(modifier = Modifier.weight(1f))
                    if (details.showCancelButton) {
                        MyChartText(
                            text = LocalContext.current.getString(R.string.wp_captured_workflow_cancel),
                            ramp = FontRamp.Link,
                            align = TextAlign.End,
                            modifier = Modifier.clickable {
                                details.onCancelButtonPressed?.invoke()
                            }
                        )
                    }
                }
            }

            // The extra gap is added only when dots are present, on top of the column's 8dp
            // spacing.
            if (details.progressDots != null) {
                Spacer(Modifier.height(8.dp))
            }
            // Show the actual body content.
            details.bodyContent()
        }
        // Button area
        Box(
            modifier = Modifier
                .background(color = colorResource(R.color.wp_ExtremelyLightGrey))
                .padding(top = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The caller's buttons sit after the weighted body column, so they stay at the bottom
            // however short the body is.
            details.buttonContent()
        }
    }
}

/**
 * Draws one dot per step and announces the position as one phrase. currentStep is zero-based:
 * currentStep 0 of 4 formats the string with 1 and 4.
 */
@Composable
private fun ProgressDotsView(
    details: ProgressDotDetails,
    isLandscape: Boolean
) {

    val context = LocalContext.current
    val targetProgress = details.currentStep + 1
    val progressString = context.getString(
        R.string.wp_captured_workflow_progress_dots,
        targetProgress.toString(), details.totalSteps.toString()
    )

    // With zero or one step, no dots are drawn.
    if (details.totalSteps > 1) {
        LazyRow(
            modifier = Modifier.padding(start = if (isLandscape) 8.dp else 0.dp)
                .semantics(mergeDescendants = true) {
                    contentDescription = progressString
                    role = Role.Image
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Exactly one dot is active when currentStep is between 0 and totalSteps - 1;
            // otherwise every dot is inactive.
            items(details.totalSteps) { step ->
                val isActive = step == details.currentStep
                ProgressDot(isActive)
            }
        }
    }

}

/**
 * The active dot is a 32dp by 8dp pill and an inactive dot is an 8dp circle;
 * RoundedCornerShape(50) rounds each corner by 50 percent, so the ends are fully round.
 */
@Composable
fun ProgressDot(isActive: Boolean) {
    val normalSize = 8.dp

    // Brand tint from the app's default theme; null when applicationApi, its theme or the color is
    // unavailable.
    val httpColor =
        applicationApi?.defaultTheme?.getBrandedColor(
            LocalContext.current, IPETheme.BrandedColor.TINT_COLOR
        )

    // Falls back to a fixed hex color when no branded tint is available.
    val activeColor =
        Color(httpColor ?: android.graphics.Color.parseColor("#246fb5"))
    val inactiveColor = Color.Gray

    Box(
        modifier = Modifier
            .size(
                width = (if (isActive) normalSize * 4 else normalSize),
                height = normalSize
            )
            .clip(RoundedCornerShape(50))
            .background(if (isActive) activeColor else inactiveColor)
    )
}
