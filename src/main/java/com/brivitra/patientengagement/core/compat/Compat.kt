/*
 * Extension functions give one-call, type-checked reads of Intent and Bundle extras and of
 * resource colors. Each delegates to an AndroidX compat helper, so callers need no API-level
 * branches.
 */
package com.brivitra.patientengagement.core.compat

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.core.content.IntentCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.BundleCompat

fun <T : Parcelable> Intent.getParcelableExtraCompat(name: String, clazz: Class<T>): T? =
    IntentCompat.getParcelableExtra(this, name, clazz)

fun <T : Parcelable> Intent.getParcelableArrayListExtraCompat(name: String, clazz: Class<T>): ArrayList<T>? =
    IntentCompat.getParcelableArrayListExtra(this, name, clazz)

/** Reads a serializable extra; null when it is missing or not a [clazz]. */
@Suppress("DEPRECATION")
fun <T> Intent.getSerializableExtraCompat(name: String, clazz: Class<T>): T? =
    getSerializableExtra(name)?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }

fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? =
    BundleCompat.getParcelable(this, key, clazz)

/**
 * With a null theme, the color resolves without any theme attributes.
 */
fun Resources.getColorCompat(@ColorRes id: Int): Int = ResourcesCompat.getColor(this, id, null)
