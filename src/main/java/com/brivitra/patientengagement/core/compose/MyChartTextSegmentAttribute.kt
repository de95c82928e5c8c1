package com.brivitra.patientengagement.core.compose

/**
 * Extra styling of a [MyChartTextSegment] on top of its font ramp.
 */
enum class MyChartTextSegmentAttribute {
    BOLD,
    UNDERLINE
}
