package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Item content for the progress dots list: the dot at the current step is highlighted.
internal fun progressDotItemContent(progressDots: ProgressDotDetails): @Composable LazyItemScope.(index: Int) -> Unit =
    { index ->
        ProgressDot(index == progressDots.currentStep)
    }
