/*
 * Provides one reusable composable lambda for a BoxWithConstraints scope that draws nothing.
 */
package com.brivitra.patientengagement.onboarding.views

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

/**
 * Silences the lint warning raised by the lambda's empty body.
 */
@Suppress("EmptyFunctionBlock")
internal object OnboardingWelcomeComposables {
    val welcomeLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
    }
}
