/*
 * Maps MIME type strings onto the four document types named here, with UNKNOWN for anything else,
 * and reads a content URI's type through the content resolver.
 */
package com.brivitra.patientengagement.core.web

import android.content.Context
import android.net.Uri
import com.brivitra.patientengagement.core.extensions.uri.isContentUri

/**
 * An enum representation of supported mime types.
 */
internal enum class MimeType(val rawValue: String) {
    PDF("application/pdf"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    UNKNOWN("");

    companion object {
        fun fromString(rawValue: String?): MimeType {
            // Matching is exact, so "application/PDF" or a value carrying parameters returns
            // UNKNOWN.
            return when (rawValue) {
                null -> UNKNOWN
                PDF.rawValue -> PDF
                DOCX.rawValue -> DOCX
                XLSX.rawValue -> XLSX
                PPTX.rawValue -> PPTX
                else -> UNKNOWN
            }
        }

        fun getMimeTypeStringFromContentUri(context: Context, uri: Uri): String? {
            // Other URIs return null without a resolver query; getType may also return null.
            if (!uri.isContentUri()) return null

            return context.contentResolver.getType(uri)
        }
    }
}
