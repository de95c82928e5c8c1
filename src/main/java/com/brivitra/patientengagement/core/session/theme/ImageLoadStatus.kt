package com.brivitra.patientengagement.core.session.theme

/**
 * Where [ThemeImageLoader] stands with loading its SVG file.
 */
enum class ImageLoadStatus {
    UNKNOWN,
    LOADING,
    SUCCESS,
    FAILURE
}
