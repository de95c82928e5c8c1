package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable

/**
 * Describes the content which will be displayed inside a Captured Workflow Scaffold.
 *
 * @property activityTitle The title for the activity the Captured Workflow Scaffold is in.
 * @property headerImageContent Actual header image composable.
 * @property bodyContent Body content to display.
 * @property buttonContent Button content to display.
 * @property progressDots Data describing the progress dots for the Captured Workflow.
 * @property showCancelButton If true, an 'X' will be shown in the header.
 * @property onCancelButtonPressed Callback to call when the Cancel button in the header is pressed.
 * @property showBackButton If true, a 'back arrow' will be shown in the header.
 * @property onBackButtonPressed Callback to call when the Back button in the header is pressed.
 * @property onSystemBackButtonPressed Callback to call when the system back is pressed. Defaults to null.
 */
data class CapturedWorkflowDetails(
    val activityTitle: String,
    val headerImageContent: (@Composable (Boolean) -> Unit)?,
    val bodyContent: @Composable () -> Unit,
    val buttonContent: @Composable () -> Unit,
    val progressDots: ProgressDotDetails?,
    val showCancelButton: Boolean = false,
    val onCancelButtonPressed: (() -> Unit)? = null,
    val showBackButton: Boolean = false,
    val onBackButtonPressed: (() -> Unit)? = null,
    val onSystemBackButtonPressed: (() -> Unit)? = null
)
