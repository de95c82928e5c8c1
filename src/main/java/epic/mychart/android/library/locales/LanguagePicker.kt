/*
 * Keeps two Compose states: the applied locale, read once from AppCompatDelegate's application
 * locales or else taken from LocaleDefaults.systemLocaleProvider, and a pending picker choice that
 * is seeded lazily from it. The picker UI edits the pending state. onLanguageSelected then applies
 * it either directly or after a disclaimer dialog, and applyLocaleChange copies it into the
 * applied state. Applying only works after setUserContext has supplied a user context whose
 * organization has an identifier. hasUnsavedChanges compares the two states, and
 * showUnsavedChangesDialog lets the user save or discard before the host component closes.
 */
package epic.mychart.android.library.locales

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.getStringWithStyledParameterHtml
import com.brivitra.patientengagement.core.utilities.guard
import epic.mychart.android.library.general.DefaultTheme
import epic.mychart.android.library.utilities.LocaleUtil
import epic.mychart.android.library.utilities.PELocaleSettings

/**
 * The LanguagePicker class fetches the available languages and handles changing the language for the current session.
 */
open class LanguagePicker(context: Context) {

    /**
     * Falls back to DefaultTheme when the current organization provides no theme.
     */
    private val theme = ContextProvider.getThemeForCurrentOrganization() ?: DefaultTheme()
    /**
     * Lazy, so the branded tint is resolved on the first getTintColor call. It goes through
     * getTheme(), so a subclass override of the theme is respected.
     */
    private val tintColor = lazy { Color(getTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)) }

    /**
     * The user context for the current session.
     */
    private var userContext: UserContext? = null

    /**
     * The list of allowed locales.
     */
    private val allowedLocales: List<PELocale> = LocaleUtil.getAllowedLocales(context)

    /**
     * The locale currently applied to the app.
     * Defaults to the system locale if no application locale has been set.
     */
    private val selectedLocale = mutableStateOf(
        AppCompatDelegate.getApplicationLocales()[0]?.let { PELocale.fromLocale(it) }
            ?: LocaleDefaults.systemLocaleProvider.getSystemLocale()
    )

    /**
     * Never read in this class. Reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scaffoldState: ScaffoldState

    /**
     * The locale being chosen in the picker, starting from the applied locale.
     */
    val initialLocaleState: MutableState<PELocale> by lazy {
        // Copies the applied value once, on first access, into a separate state object. Edits here
        // leave the applied locale untouched until applyLocaleChange copies them back.
        mutableStateOf(getSelectedLocaleState().value)
    }

    /**
     * Method for setting the user context.
     * @param userContext The user context for the current session.
     */
    fun setUserContext(userContext: UserContext?) {
        // Must be called before applying. applyLocaleChange needs the organization identifier, and
        // the disclaimer texts use the organization's brand name, which is null without a user
        // context.
        this.userContext = userContext
    }

    open fun getSelectedLocaleState(): MutableState<PELocale> {
        return selectedLocale
    }

    fun hasUnsavedChanges(): Boolean {
        // True while the pending choice differs from the applied locale. A successful
        // applyLocaleChange makes both equal, so this becomes false.
        return initialLocaleState.value != getSelectedLocaleState().value
    }

    open fun getTheme(): IPETheme = theme

    open fun getTintColor(): Color = tintColor.value

    fun getUserContext(): UserContext? {
        return userContext
    }

    open fun getAllowedLocales(): List<PELocale> {
        return allowedLocales
    }

    /**
     * Title, body and confirm button all name the pending locale. They use getLocaleDisplayName,
     * so the name is rendered in the currently applied language.
     */
    private fun showDisclaimerDialog(context: Context, fragmentManager: FragmentManager) {
        val fragment = AlertUtil.makeAlertFragment(
            context,
            getTheme(),
            context.getString(
                R.string.wp_language_picker_custom_locale_disclaimer_dialog_title,
                userContext?.organization?.myChartBrandName,
                getLocaleDisplayName(context, initialLocaleState.value)
            ),
            context.getString(
                R.string.wp_language_picker_custom_locale_disclaimer_dialog_text,
                userContext?.organization?.myChartBrandName,
                getLocaleDisplayName(context, initialLocaleState.value)
            ),
            true
        )

        val onClickOkButton = DialogInterface.OnClickListener { di, _ ->
            di.dismiss()
            // Only confirmation applies the change. Cancel just dismisses the dialog, leaving the
            // pending choice unapplied so hasUnsavedChanges stays true.
            applyLocaleChange(context)
        }

        val onClickCancelButton = DialogInterface.OnClickListener { di, _ ->
            di.dismiss()
        }

        fragment.addPositiveButton(
            context.getString(
                R.string.wp_language_picker_custom_locale_disclaimer_dialog_confirm_button,
                getLocaleDisplayName(context, initialLocaleState.value)
            ),
            onClickOkButton
        )

        fragment.addNegativeButton(context.getString(R.string.wp_generic_cancel), onClickCancelButton)
        fragment.show(fragmentManager, null)
    }

    /**
     * Method for getting the locale's name in its own language, or the system default label.
     */
    fun getLocaleName(context: Context, pelocale: PELocale): String {
        if (guard(pelocale != LocaleDefaults.systemLocaleProvider.getSystemLocale()) != null) {
            return context.getString(R.string.wp_language_picker_system_default_row_primary_text)
        }
        val locale = pelocale.toLocale()
        // Naming the locale in itself gives its own-language name; for example, a French locale
        // yields a French label rather than one in the app's language.
        return locale.getDisplayName(locale)
    }

    /**
     * Method for getting the locale's display name in the language of the applied locale,
     * or of the current locale when the system default is applied.
     */
    fun getLocaleDisplayName(context: Context, pelocale: PELocale, isSubtitle: Boolean = false): String {
        if (guard(pelocale != LocaleDefaults.systemLocaleProvider.getSystemLocale()) != null) {
            return context.getString(R.string.wp_language_picker_system_default_row_secondary_text)
        }
        val locale = pelocale.toLocale()
        // Chooses the language the name is written in. If the system default is applied, the name
        // uses LocaleUtil.currentLocale; otherwise it uses the applied locale. For example, with
        // Spanish applied and a French pelocale, getDisplayLanguage gives "francés", while a
        // subtitle uses getDisplayName and so also includes any region or script.
        return when {
            // When the system default is applied, names are rendered in
            // LocaleUtil.currentLocale instead of the applied PELocale.
            getSelectedLocaleState().value == LocaleDefaults.systemLocaleProvider.getSystemLocale() ->
                if (isSubtitle) {
                    locale.getDisplayName(LocaleUtil.currentLocale)
                } else {
                    locale.getDisplayLanguage(LocaleUtil.currentLocale)
                }
            isSubtitle -> locale.getDisplayName(getSelectedLocaleState().value.toLocale())
            else -> locale.getDisplayLanguage(getSelectedLocaleState().value.toLocale())
        }
    }

    /**
     * Applies the chosen locale, first showing a disclaimer if the locale is not a translated one.
     */
    fun onLanguageSelected(context: Context, fragmentManager: FragmentManager) {
        // The system default, or a locale matching one of PELocale.translatedLocales by
        // languageAndScriptMatch, is applied at once. Every other choice first goes through the
        // disclaimer dialog.
        if (initialLocaleState.value == LocaleDefaults.systemLocaleProvider.getSystemLocale()
            || PELocale.translatedLocales.any { it.languageAndScriptMatch(initialLocaleState.value) }
        ) {
            applyLocaleChange(context)
        } else {
            showDisclaimerDialog(context, fragmentManager)
        }
    }

    private fun applyLocaleChange(context: Context) {
        // Without an organization identifier the method returns before changing anything. The
        // applied state then keeps its old value, so unsaved changes remain.
        val orgId = userContext?.organization?.identifier ?: return
        val locale = initialLocaleState.value
        if (locale == LocaleDefaults.systemLocaleProvider.getSystemLocale()) {
            // Choosing the system default removes this organization's stored locale instead of
            // saving one.
            PELocaleSettings.clearLocale(context, orgId)
        } else {
            // The locale code is passed as a language-tag list to AppCompatDelegate, which applies
            // it app-wide. It is then saved per organization.
            val appLocale = LocaleListCompat.forLanguageTags(locale.code)
            AppCompatDelegate.setApplicationLocales(appLocale)
            PELocaleSettings.saveLocale(orgId, locale.code)
        }
        // Syncing the applied state to the pending one is what clears hasUnsavedChanges.
        getSelectedLocaleState().value = initialLocaleState.value
    }

    /**
     * Displays a modal dialog giving the user the option to save their unsaved changes.
     */
    fun showUnsavedChangesDialog(
        context: Context,
        fragmentManager: FragmentManager,
        componentHost: IComponentHost?,
        componentConfig: Int
    ) {
        // An unspecified pending locale gets generic text with no locale name.
        val dialogText = if (initialLocaleState.value == PELocale.unspecified) {
            context.getString(R.string.wp_language_picker_unsaved_changes_dialog_text_default)
        } else {
            // The pending locale's subtitle-style name is inserted into the message wrapped in
            // bold tags.
            getStringWithStyledParameterHtml(
                { placeholder -> context.getString(R.string.wp_language_picker_unsaved_changes_dialog_text, placeholder) },
                getLocaleDisplayName(context, initialLocaleState.value, true), "<b>", "</b>"
            )
        }

        val fragment = AlertUtil.makeAlertFragment(
            context,
            getTheme(),
            context.getString(R.string.wp_language_picker_unsaved_changes_dialog_title),
            dialogText,
            true
        )

        val onClickOkButton = DialogInterface.OnClickListener { di, _ ->
            applyLocaleChange(context)
            // Saving applies the change before closing the host component, so the locale is stored
            // even though the picker goes away.
            componentHost?.closeComponentFragment(componentConfig)
            di.dismiss()
        }

        // Discarding closes the component without applying, so the pending choice is dropped.
        val onClickCancelButton = DialogInterface.OnClickListener { di, _ ->
            componentHost?.closeComponentFragment(componentConfig)
            di.dismiss()
        }

        // Save and discard both dismiss the dialog after closing the component. The component is
        // closed with the componentConfig passed in by the caller.
        fragment.addPositiveButton(context.getString(R.string.wp_generic_save), onClickOkButton)
        fragment.addNegativeButton(
            context.getString(R.string.wp_language_picker_unsaved_changes_dialog_negative_button),
            onClickCancelButton
        )

        fragment.show(fragmentManager, null)
    }
}
