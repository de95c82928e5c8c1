/*
 * Opens the legal-contents activity, picks a locale-specific EULA asset name, and draws the legal
 * screen. That screen is a WebView that fills the space above a vertical button set. A Compose
 * `loaded` flag is shared with `PageLoadStateWebViewClient`: the client writes it as pages start
 * and finish, and the composable reads it to show or hide a centred spinner. Button taps are
 * handed to caller callbacks together with the button's context.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.locales.Language
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.ui.buttons.CoreButtonSet
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.onboarding.R
import java.util.Locale

/**
 * Starts `OnboardingEulaContentsView` with the extra "USE_PRIVACY_URL" set to false;
 * `openPrivacyContents` differs only by passing true.
 */
fun openEulaContents(context: Context) {
    val intent = Intent(context, OnboardingEulaContentsView::class.java)
    intent.putExtra("USE_PRIVACY_URL", false)
    context.startActivity(intent)
}

fun openPrivacyContents(context: Context) {
    val intent = Intent(context, OnboardingEulaContentsView::class.java)
    intent.putExtra("USE_PRIVACY_URL", true)
    context.startActivity(intent)
}

fun getEulaAssetName(context: Context): String {
    return findEulaAssetName(context)
}

/**
 * English leaves the name unchanged. A language whose code is "fr" gives "branding_EULA_FR".
 * `Locale.ROOT` keeps the uppercasing free of locale-specific case rules.
 */
private fun appendLocaleSuffix(eulaAssetName: String, locale: PELocale): String {
    var name = eulaAssetName
    if (locale.language != Language.english) {
        name += "_${locale.language.code.uppercase(Locale.ROOT)}"
    }
    return name
}

// Prefers the EULA asset for the current locale, then (for branded apps) the one for the default locale.
private fun findEulaAssetName(context: Context): String {
    // Falls back to the base name "branding_EULA" when no application component API is registered
    // or the asset list cannot be read.
    val applicationComponentAPI = ComponentAPIProvider.get(
        ComponentAPIKey.Application,
        IApplicationComponentAPI::class.java,
    ) ?: return "branding_EULA"
    val assets = context.assets?.list("") ?: return "branding_EULA"
    // Only entries at the top level of the assets folder are listed. Matching below uses
    // `contains`, so a file such as "branding_EULA_FR.html" matches the name "branding_EULA_FR".
    val candidates = assets.filter { it.startsWith("branding_EULA") }
    val currentEulaAssetName = appendLocaleSuffix("branding_EULA", LocaleUtil.currentPELocale())
    val defaultEulaAssetName = appendLocaleSuffix("branding_EULA", LocaleUtil.defaultLocale())
    return when {
        // For English the current name is the bare "branding_EULA", which every candidate
        // contains, so English returns it whenever any candidate exists.
        candidates.any { it.contains(currentEulaAssetName) } -> currentEulaAssetName
        // Non-branded apps skip the default-locale fallback and go straight to the base name when
        // the current locale has no asset.
        applicationComponentAPI.isBrandedApp && candidates.isNotEmpty()
            && candidates.any { it.contains(defaultEulaAssetName) } -> defaultEulaAssetName
        else -> "branding_EULA"
    }
}

/**
 * Public entry point; it passes every argument unchanged to `LegalContentsBody`.
 */
@Composable
fun LegalContents(
    useAcknowledge: Boolean,
    url: String?,
    onAccept: (Context) -> Unit,
    onAcknowledge: (Context) -> Unit,
    onReturn: (Context) -> Unit,
) {
    LegalContentsBody(
        useAcknowledge,
        url,
        onAccept,
        onAcknowledge,
        onReturn,
    )
}

@Composable
private fun LegalContentsBody(
    useAcknowledge: Boolean,
    url: String?,
    onAccept: (Context) -> Unit,
    onAcknowledge: (Context) -> Unit,
    onReturn: (Context) -> Unit,
) {
    // The composition's context creates the WebView; each button uses the context its factory
    // receives.
    val context = LocalContext.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val state = remember { mutableStateOf(false) }
        // Starts false, so the spinner shows until the WebView client reports the first page
        // finished. It goes back to false on every new page start.
        val loaded = remember { mutableStateOf(false) }
        state.value = maxWidth > maxHeight
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // `weight(1f)` gives the web content all the height left after the button set is
            // measured.
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs only when the view is created, and there is no update block. A
                // later change to `url` is therefore not loaded into an existing WebView.
                AndroidView(
                    factory = {
                        WebView(context).apply {
                            focusable = View.NOT_FOCUSABLE
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = PageLoadStateWebViewClient(loaded)
                            // With a null `url` nothing loads, so `loaded` stays false and the
                            // spinner remains.
                            url?.let { loadUrl(it) }
                        }
                    },
                )
                if (!loaded.value) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(size = 64.dp)
                            .align(alignment = Alignment.Center),
                    )
                }
            }
            // `IntrinsicSize.Min` sizes the embedded button set to its minimum intrinsic height
            // below the web content.
            AndroidView(
                factory = {
                    createButtonSet(useAcknowledge, onAcknowledge, onAccept, onReturn, it)
                },
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .padding(horizontal = 16.dp),
            )
        }
    }
}

/**
 * Builds two equal-width buttons stacked vertically. The primary button's label and callback
 * depend on `useAcknowledge`; the secondary button always calls `onReturn`.
 */
private fun createButtonSet(
    useAcknowledge: Boolean,
    onAcknowledge: (Context) -> Unit,
    onAccept: (Context) -> Unit,
    onReturn: (Context) -> Unit,
    context: Context,
): CoreButtonSet {
    return CoreButtonSet(context).apply {
        setForceVerticalOrientation(true)
        setEqualWidth(true)
        addView(
            CoreButton(context).apply {
                type = CoreButton.ButtonType.STANDARD
                text = context.getString(
                    if (useAcknowledge) R.string.wp_onboarding_acknowledge_button_text
                    else R.string.wp_onboarding_accept_button
                )
                priority = ButtonPriority.PRIMARY
                tone = ButtonTone.POSITIVE
                // `useAcknowledge` is captured when the button is built, so each tap calls exactly
                // one of the two callbacks.
                setOnClickListener {
                    if (useAcknowledge)
                        onAcknowledge(context)
                    else
                        onAccept(context)
                }
            },
        )
        addView(
            CoreButton(context).apply {
                type = CoreButton.ButtonType.STANDARD
                text = context.getString(R.string.wp_onboarding_return_button)
                priority = ButtonPriority.SECONDARY
                tone = ButtonTone.NEUTRAL
                setOnClickListener {
                    onReturn(context)
                }
            },
        )
    }
}
