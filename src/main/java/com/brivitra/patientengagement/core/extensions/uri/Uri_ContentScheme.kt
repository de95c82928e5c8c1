package com.brivitra.patientengagement.core.extensions.uri

import android.content.ContentResolver
import android.net.Uri

/** Determines if this URI is a "content" URI. */
fun Uri.isContentUri(): Boolean = ContentResolver.SCHEME_CONTENT.equals(scheme, ignoreCase = true)
