/*
 * Checks the three-level lookup for card radius and H1 colour by changing what is active between
 * assertions. First nothing is active; then a signed-in organization whose theme sets the header
 * text colour and the card border radius; then an enabled site-wide override JSON. The
 * organization and user are dynamic proxies, and ContextProvider.getContext with them brings the
 * organization's theme into use. tearDown disables overrides and clears the context so that the
 * defaults apply again in the next test.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.DefaultPETheme
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyleAttribute
import com.brivitra.patientengagement.core.ui.MyChartCardView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** Card and heading styles come from the site-wide override, then the organization's theme, then the defaults. */
@RunWith(RobolectricTestRunner::class)
class StyleFallbackTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a java.lang.reflect.Proxy of interface T. Each method returns the answer registered
     * under its name, whatever the arguments, and null when no answer is registered for that name.
     */
    private inline fun <reified T> proxy(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answers.toMap()[method.name]
        } as T

    /**
     * Delegates to DefaultPETheme except for two things: the header text colour, which becomes
     * blue, and a card style with a border radius of 20.
     */
    private val orgTheme = object : IPETheme by DefaultPETheme {
        override fun getBrandedColor(context: Context?, color: IPETheme.BrandedColor): Int =
            if (color == IPETheme.BrandedColor.HEADER_TEXT_COLOR) Color.BLUE else DefaultPETheme.getBrandedColor(context, color)

        override fun getCardStyle(): ICardStyle = RegularCardStyle().apply {
            applyThemeStyle(ThemeStyle().apply {
                attributes = listOf(ThemeStyleAttribute().apply { key = "BorderRadius"; value = "20" })
            })
        }
    }

    private fun signInToOrganizationWithTheme() {
        val organization = proxy<IPEOrganization>("getIdentifier" to "org", "getTheme" to orgTheme)
        // getContext is called for its effect of bringing this organization's theme into use; its
        // return value is not used.
        ContextProvider.get().getContext(organization, proxy<IPEUser>("getIdentifier" to "user"))
    }

    private fun turnOnOverride(json: String) {
        getApplicationApi()!!.setSiteWideThemeOverrides(json)
        MyChartManager.setSiteWideThemeOverridesEnabled(true)
    }

    @After
    fun tearDown() {
        MyChartManager.setSiteWideThemeOverridesEnabled(false)
        ContextProvider.get().clearContext()
    }

    @Test
    fun cardRadiusComesFromOverrideThenOrganizationThemeThenDefault() {
        // 8 is the radius when there is neither an organization nor an override.
        assertEquals(8f, MyChartCardView(context).radius)
        signInToOrganizationWithTheme()
        assertEquals(20f, MyChartCardView(context).radius)
        turnOnOverride("""{"Styles":[{"Name":"CardView","Attributes":[{"Key":"BorderRadius","Value":"30"}]}]}""")
        // The override's 30 wins over the organization's 20 once overrides are enabled.
        assertEquals(30f, MyChartCardView(context).radius)
    }

    @Test
    fun headingColorComesFromOverrideThenOrganizationThemeThenDefault() {
        assertEquals(Color.BLACK, MyChartTextView.getTextStyle(FontRamp.H1).fontColor(false))
        signInToOrganizationWithTheme()
        assertEquals(Color.BLUE, MyChartTextView.getTextStyle(FontRamp.H1).fontColor(false))
        turnOnOverride("""{"Styles":[{"Name":"FontH1","Attributes":[{"Key":"FontColor","Value":"#ff0000"}]}]}""")
        assertEquals(Color.RED, MyChartTextView.getTextStyle(FontRamp.H1).fontColor(false))
    }
}
