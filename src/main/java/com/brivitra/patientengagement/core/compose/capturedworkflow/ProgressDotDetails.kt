package com.brivitra.patientengagement.core.compose.capturedworkflow

/**
 * The progress dots of a captured workflow: which step (from 0) of how many is showing.
 */
data class ProgressDotDetails(val currentStep: Int, val totalSteps: Int)
