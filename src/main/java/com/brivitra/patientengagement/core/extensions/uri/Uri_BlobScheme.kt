package com.brivitra.patientengagement.core.extensions.uri

import android.net.Uri

private const val ORIGIN_URI_SUBSTRING_INDEX = 5
private const val BLOB_SCHEME = "blob"

/**
 * Determines if this URI is a "blob" URI.
 *
 * @return True if this URI is a "blob" URI, false otherwise.
 */
fun Uri.isBlobUri(): Boolean {
    return BLOB_SCHEME.equals(this.scheme, ignoreCase = true)
}

/**
 * 'blob' URIs use the format of "blob:origin_uri/optional_UUID". To get the origin_uri
 * extend this function to exclude the blob scheme plus one character, the ':'.
 *
 * @param includeUUID Whether to include the UUID in the returned origin URI (if present)
 * @return The origin URI for this blob URI, or null if not a blob URI.
 */
fun Uri.getBlobOriginUri(includeUUID: Boolean = false): Uri? {
    return takeIf { it.isBlobUri() }?.let {
        val uriString = it.toString()
        // Index 5 skips "blob:" (four letters plus the colon), so "blob:origin/uuid" becomes
        // "origin/uuid".
        val originUriString = uriString.substring(ORIGIN_URI_SUBSTRING_INDEX)
        if (includeUUID) {
            return@let Uri.parse(originUriString)
        }
        // Clearing the path drops the UUID segment and keeps the scheme and authority.
        return@let Uri.parse(originUriString).buildUpon().path(null).build()
    }
}
