/*
 * Builds the Compose screen for one onboarding step by filling a CapturedWorkflowDetails from the
 * given OnboardingDetails and handing it, with the optional window insets, to
 * CapturedWorkflowView. The header, body, buttons and progress dots each come from a helper here,
 * chosen by flags and by the onboarding type and step ID in the details. Homepage onboarding draws
 * native CoreButtons in a row through AndroidView, while every other type draws a ButtonDetail
 * list through BasicButtonView with a spinner over it. That spinner and those buttons' disabled
 * flag share one MutableState, which is given to a local broadcast receiver registered for as long
 * as the composable stays in composition.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ClipHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingLoadingIndicatorBroadcastReceiver

/**
 * Cancel, back and system-back flags and actions are copied straight from the details; this
 * function only decides what fills the header, body, button and progress-dot slots.
 */
@Composable
internal fun renderWorkflowStep(
    details: IOnboardingComponentAPI.OnboardingDetails,
    windowInsetsCompat: WindowInsetsCompat? = null
) {
    // The body draws any debug content first; because invoke returns Unit, the elvis falls back to
    // renderBodyContent only when bodyContentView itself is null.
    CapturedWorkflowView(
        CapturedWorkflowDetails(
            activityTitle = details.headerTitle,
            headerImageContent = if (details.minimalHeader) null else { headerImageWidth ->
                if (details.headerImage != null) {
                    // With minimalHeader the header lambda is null; otherwise a resource ID in
                    // headerImage wins over headerImageView, and the width argument is used only
                    // by the clipped view or the custom lambda.
                    if (!details.clipHeaderToBottom) {
                        BasicHeaderImageView(headerImageId = details.headerImage!!)
                    } else {
                        ClipHeaderImageView(headerImageId = details.headerImage!!, headerImageWidth)
                    }
                } else {
                    // With neither a resource ID nor a custom view, the header lambda draws
                    // nothing.
                    details.headerImageView?.invoke(headerImageWidth)
                }
            },
            bodyContent = {
                details.debugContent?.invoke()

                details.bodyContentView?.invoke() ?: renderBodyContent(details)
            },
            buttonContent = { renderButtonContent(details) },
            progressDots = createProgressDots(details),
            showCancelButton = details.showCancelButton,
            onCancelButtonPressed = details.cancelButtonAction,
            showBackButton = details.showBackButton,
            onBackButtonPressed = details.backButtonAction,
            onSystemBackButtonPressed = details.systemBackButtonAction
        ),
        windowInsetsCompat
    )
}

/**
 * Homepage onboarding gets the native button row; every other onboarding type gets the
 * ButtonDetail list with the loading spinner.
 */
@Composable
private fun renderButtonContent(onboardingDetails: IOnboardingComponentAPI.OnboardingDetails) {
    if (onboardingDetails.onboardingType == IOnboardingComponentAPI.OnboardingType.HOMEPAGE_ONBOARDING) {
        renderHomePageButtons(onboardingDetails)
    } else {
        renderOnboardingButtons(onboardingDetails)
    }
}

@Composable
private fun renderOnboardingButtons(onboardingDetails: IOnboardingComponentAPI.OnboardingDetails) {
    // Register for broadcasts to update the loading state of views.
    val showingIndicator = remember { mutableStateOf(false) }
    // These Lazy wrappers are rebuilt on each recomposition, but DisposableEffect keyed on the
    // constant true runs its block once, so the receiver it registers and the Lazy given to
    // ReceiverEffect are the same instance.
    val receiver = lazy { OnboardingLoadingIndicatorBroadcastReceiver(showingIndicator) }
    val intentFilter = lazy { OnboardingLoadingIndicatorBroadcastReceiver.createIntentFilter() }
    val context = LocalContext.current
    DisposableEffect(true) {
        BroadcastManager.registerLocalReceiver(context, receiver.value, intentFilter.value)
        // ReceiverEffect unregisters that same receiver when this composable leaves composition.
        return@DisposableEffect ReceiverEffect(context, receiver)
    }

    // The box sizes to the buttons, and the spinner is overlaid at its centre instead of being
    // laid out beside them.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .semantics { }
    ) {
        // Every button in the list gets the state that shows the spinner as its disabled flag.
        BasicButtonView(createButtonDetails(onboardingDetails, showingIndicator))
        if (showingIndicator.value) {
            CircularProgressIndicator(
                color = Color(0xFF0091EA),
                strokeWidth = 6.dp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .height(IntrinsicSize.Max)
            )
        }
    }
}

@Composable
private fun renderHomePageButtons(onboardingDetails: IOnboardingComponentAPI.OnboardingDetails) {
    // A Spacer padded by rowSpacing on both sides makes an 8dp gap, e.g. vertical 4dp top plus 4dp
    // bottom.
    val rowSpacing = 4.dp
    val columnPadding = 8.dp
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .padding(horizontal = 16.dp)
            .padding(vertical = columnPadding)
            .semantics { }
    ) {
        // The how-to button appears only when a body link action exists, and its click reuses that
        // action.
        if (onboardingDetails.bodyLinkAction != null) {
            // AndroidView calls the factory when the view is created and no update block is given,
            // so text and click actions are read from the details at that moment.
            AndroidView(
                factory = { context: Context -> createHowToVideoButton(onboardingDetails, context) },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.padding(vertical = rowSpacing))
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Both conditions must hold; the negative and positive buttons each get weight 1f and
            // split the row, while a lone positive button fills it.
            if (onboardingDetails.negativeButtonAction != null && onboardingDetails.showBackButton) {
                AndroidView(
                    factory = { context: Context -> createNegativeButton(onboardingDetails, context) },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.padding(horizontal = rowSpacing))
            }

            AndroidView(
                factory = { context: Context -> createPositiveButton(onboardingDetails, context) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun renderBodyContent(onboardingDetails: IOnboardingComponentAPI.OnboardingDetails) {
    // A null bodyContent is shown as an empty string; the trailing block adds the link only for
    // the mid-login two-factor enrollment step.
    BasicBodyView(onboardingDetails.bodyCaption, onboardingDetails.bodyContent ?: "") {
        if (onboardingDetails.onboardingType == IOnboardingComponentAPI.OnboardingType.MIDLOGIN_ONBOARDING) {
            // onboardingStepID is compared with the enum's ordinal, so reordering
            // MidLoginOnboardingStep changes which step shows the link.
            if (onboardingDetails.onboardingStepID == IOnboardingComponentAPI.MidLoginOnboardingStep.TWO_FACTOR_ENROLLMENT.ordinal) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Spacer(modifier = Modifier.padding(4.dp))
                    val linkTextDescriptionText = LocalContext.current
                        .getString(R.string.wp_onboarding_two_factor_enrollment_onboarding_link)
                    // The link does nothing when bodyLinkAction is null.
                    val linkTextAction = { onboardingDetails.bodyLinkAction?.invoke() }
                    LinkText(linkTextDescriptionText, linkTextAction)
                }
            }
        }
    }
}

/**
 * Returns null when progress is hidden or no step list is given; otherwise the position is the
 * index of the current step ID, e.g. steps [3, 5, 7] with ID 5 give index 1 of 3, and an ID not in
 * the list gives -1.
 */
private fun createProgressDots(onboardingDetails: IOnboardingComponentAPI.OnboardingDetails): ProgressDotDetails? {
    if (!onboardingDetails.showProgressIndicator) {
        return null
    }

    return onboardingDetails.onboardingSteps?.let {
        ProgressDotDetails(
            it.indexOf(onboardingDetails.onboardingStepID),
            it.size
        )
    }
}

/**
 * Primary positive native button; positiveButtonAction is invoked without a null check, unlike the
 * actions of the other two native buttons.
 */
private fun createPositiveButton(
    onboardingDetails: IOnboardingComponentAPI.OnboardingDetails,
    context: Context
): CoreButton {
    return CoreButton(context).apply {
        type = CoreButton.ButtonType.STANDARD
        text = onboardingDetails.positiveButtonText
        priority = ButtonPriority.PRIMARY
        tone = ButtonTone.POSITIVE
        setOnClickListener {
            onboardingDetails.positiveButtonAction.invoke()
        }
    }
}

/**
 * Secondary neutral native button; a click does nothing if negativeButtonAction is null.
 */
private fun createNegativeButton(
    onboardingDetails: IOnboardingComponentAPI.OnboardingDetails,
    context: Context
): CoreButton {
    return CoreButton(context).apply {
        type = CoreButton.ButtonType.STANDARD
        text = onboardingDetails.negativeButtonText
        priority = ButtonPriority.SECONDARY
        tone = ButtonTone.NEUTRAL
        setOnClickListener {
            onboardingDetails.negativeButtonAction?.invoke()
        }
    }
}

/**
 * The label comes from resources rather than the details, and the click runs bodyLinkAction, the
 * same action as the two-factor body link.
 */
private fun createHowToVideoButton(
    onboardingDetails: IOnboardingComponentAPI.OnboardingDetails,
    context: Context
): CoreButton {
    return CoreButton(context).apply {
        type = CoreButton.ButtonType.STANDARD
        text = context.getString(R.string.wp_core_onboarding_how_to_video)
        priority = ButtonPriority.SECONDARY
        tone = ButtonTone.NEUTRAL
        setOnClickListener {
            onboardingDetails.bodyLinkAction?.invoke()
        }
    }
}

/**
 * The positive button is always first; the negative one is added only when its text is non-blank,
 * so text of only spaces adds no second button.
 */
private fun createButtonDetails(
    onboardingDetails: IOnboardingComponentAPI.OnboardingDetails,
    showingIndicator: MutableState<Boolean>
): List<ButtonDetail> {
    val buttonDetails = mutableListOf<ButtonDetail>()

    buttonDetails.add(
        ButtonDetail(
            text = onboardingDetails.positiveButtonText,
            action = onboardingDetails.positiveButtonAction,
            buttonType = CoreButton.ButtonType.STANDARD,
            buttonPriority = ButtonPriority.PRIMARY,
            buttonTone = ButtonTone.POSITIVE,
            buttonDisabled = showingIndicator
        )
    )

    if (!onboardingDetails.negativeButtonText.isNullOrBlank()) {
        // The fallbacks only satisfy non-null parameters: the text is known non-blank here, and a
        // missing action becomes a no-op, while priority and tone come from the details.
        buttonDetails.add(
            ButtonDetail(
                text = onboardingDetails.negativeButtonText ?: "",
                action = onboardingDetails.negativeButtonAction ?: {},
                buttonType = CoreButton.ButtonType.STANDARD,
                buttonPriority = onboardingDetails.negativeButtonPriority,
                buttonTone = onboardingDetails.negativeButtonTone,
                buttonDisabled = showingIndicator
            )
        )
    }

    return buttonDetails
}
