/*
 * Carries a key's bitmap, null when nothing could be drawn, along with any collected messages.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Bitmap

data class SVGRasterizerResponse(val key: String?, val bitmap: Bitmap?, val errors: List<String>)
