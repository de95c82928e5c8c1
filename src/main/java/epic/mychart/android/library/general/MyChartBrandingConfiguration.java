package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AccountUtil;
import epic.mychart.android.library.utilities.StringHelper;

import java.io.Serializable;

/**
 * MyChart wrapper for branding configuration data which can be get from org branding settings.
 */
public class MyChartBrandingConfiguration implements Serializable {
    /**
     * Set only by setPrimaryColor; they stay null until it receives a value other than -1. They
     * are consulted only after app resources and server CSS.
     */
    private Integer backgroundColor;
    private Integer barTintColor;
    private Integer headerTextColor;
    private Integer tintColor;

    private String baseUrl;
    private String siteName;
    private BrandingPaths paths;
    private BrandingSettings brandingSettings; //nullable


    /**
     * Initializes a new instance of the MyChartBrandingConfiguration class based upon the passed encoded branding settings.
     * @param baseUrl Base url of organization.
     * @param siteName Site name of organization.
     * @param paths Paths where branding resources are stored.
     * @param settingsStrEncoded The encoded branding settings.
     */
    public MyChartBrandingConfiguration(String baseUrl, String siteName, BrandingPaths paths, String settingsStrEncoded) {
        // A blank settings string leaves every field null, so isValid() stays false and the URL
        // getters return null.
        if (StringUtils.isNullOrWhiteSpace(settingsStrEncoded)) { // no settings provided
            return;
        }
        this.baseUrl = baseUrl;
        this.siteName = siteName;
        this.paths = paths;
        // A parse failure is only printed. brandingSettings stays null and the object reports
        // itself invalid, although baseUrl, siteName and paths are kept.
        try {
            if (!StringHelper.isEmpty(settingsStrEncoded)) {
                this.brandingSettings = BrandingSettings.parse(settingsStrEncoded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the configured value of a color branded element.
     * @param context The context of the application.
     * @param brandedColor The branded color to fetch.
     * @return The configured {@link IPETheme.BrandedColor} or null if there is no fallback
     */
    public Integer getConfiguredColor(Context context, IPETheme.BrandedColor brandedColor)
    {
        // Lookup order is an app color resource, then the server CSS value. Either one, once
        // found, wins even over colors set through setPrimaryColor.
        BrandedColorsMap colorMap = BrandedColorsMap.getMapping(brandedColor);
        if (colorMap == null) {
            return null;
        }

        Integer appColorRes = colorMap.getBrandedAppColorRes();
        if (appColorRes != null) {
            // A missing or unresolvable resource throws. The exception is dropped so the CSS key
            // is tried next.
            try {
                return context.getResources().getColor(appColorRes);
            } catch (Exception e) { }
        }

        String cssKey = colorMap.getWebCSSColorKey();
        if (cssKey != null) {
            // getWebCssColor returns null when the configuration is invalid or the key is absent,
            // and that null is passed on.
            return getWebCssColor(cssKey);
        }

        return null;
    }

    /**
     * Gets the value of a color branded element.
     * @param context The context of the application.
     * @param brandedColor The branded color to fetch.
     * @return The value of a color branded element (even a default/fallback value) or black if there is no fallback
     */
    public int getBrandedColor(Context context, IPETheme.BrandedColor brandedColor) {
        // Fallback chain: the configured color, then the primary-derived field for the few colors
        // that have one, then the enum default, then black.
        Integer color = getConfiguredColor(context, brandedColor);
        if (color == null) {
            switch (brandedColor) {
                case BACKGROUND_COLOR:
                    color = backgroundColor;
                    break;
                case BAR_TINT_COLOR:
                    color = barTintColor;
                    break;
                case HEADER_TEXT_COLOR:
                    color = headerTextColor;
                    break;
                case TINT_COLOR:
                    color = tintColor;
                    break;
                case TAB_BAR_SELECTED_ITEM_COLOR:
                    color = tintColor;
                    break;
            }
        }
        BrandedColorsMap colorMap = BrandedColorsMap.getMapping(brandedColor);
        if (color == null && colorMap != null) {
            // Some defaults call back into getBrandedColor for another color, so no default may
            // lead back to its own entry. Header background goes through the legacy color, person
            // text through the person color, and status bar through bar tint.
            color = colorMap.getDefaultColor(context, this);
        }
        return color != null ? color : context.getResources().getColor(R.color.wp_Black);
    }

    /**
     * Darkens a given {@link IPETheme.BrandedColor}
     * @param brandedColor The color to darken.
     * @param context The context of the application.
     */
    public int getDarkBrandedColor(IPETheme.BrandedColor brandedColor, Context context)
    {
        int color = getBrandedColor(context, brandedColor);
        return darkenColor(color);
    }

    /**
     * Darkens a given {@link Color} to be suitable as a text color
     * @param color The color to darken.
     */
    public static int darkenColor(int color)
    {
        // Hue and saturation are kept and lightness is capped at 35. Lightness 80 becomes 35,
        // while lightness 20 stays 20.
        HuslColor husl = ColorConverter.convertColorToHUSLColor(color);
        husl = new HuslColor(husl.getHue(), husl.getSaturation(), Math.min(husl.getLightness(), 35.0));
        return ColorConverter.convertHUSLColorToColor(husl);
    }

    /**
     * The server CSS key of a branded color, or null when it has none.
     */
    static String getWebCSSColorKey(IPETheme.BrandedColor brandedColor) {
        BrandedColorsMap colorMap = BrandedColorsMap.getMapping(brandedColor);
        return colorMap != null ? colorMap.getWebCSSColorKey() : null;
    }

    /**
     * Gets whether the current configuration is valid branding.
     * @return Whether the current configuration is valid branding.
     */
    public boolean isValid() {
        // baseUrl must contain non-whitespace, while siteName only has to be non-null.
        return !StringUtils.isNullOrWhiteSpace(baseUrl) && siteName != null && paths != null && brandingSettings != null;
    }

    /**
     * Gets the URL of the header background image.
     * @return The URL of the header background image.
     */
    public String getHeaderBackgroundUrl() {
        if (!isValid())
            return null;

        // Plain concatenation, so baseUrl must end with the separator the relative path expects.
        return baseUrl + paths.getHeaderBackgroundImagePath();
    }

    /**
     * Gets the BaseImage URL.
     * @return The BaseImage URL.
     */
    public String getBaseImageUrl() {
        if (!isValid())
            return null;

        // With no image directory from the server, falls back to siteName + "/images/". For
        // example, "base/" and "Site" give "base/Site/images/".
        return StringUtils.isNullOrWhiteSpace(paths.getBaseImageDirectory()) ? baseUrl + siteName + "/images/" : baseUrl + paths.getBaseImageDirectory();
    }

    /**
     * Gets whether or not the branding configuration has an acorDEX license.
     * @return Whether or not the branding configuration has an acorDEX license.
     */
    public boolean hasAcordexLicense() {
        if (!isValid())
            return false;

        return paths.hasAcordexLicense();
    }

    /**
     * Sets all primary colors based on a primary color passed in.
     * Any branded colors that rely on the primary color use this method to determine the color.
     * @param primaryColor The primary color to set from.
     */
    public void setPrimaryColor(int primaryColor) {
        // -1 means no primary color and leaves the four fields as they were. As an ARGB int, -1 is
        // also opaque white, so white never updates them.
        if (primaryColor != -1) {
            // All four derived colors keep the primary hue; only saturation and lightness are
            // clamped.
            HuslColor husl = ColorConverter.convertColorToHUSLColor(primaryColor);
            this.backgroundColor = toBackgroundColor(husl);
            this.barTintColor = toBarTintColor(husl);
            this.headerTextColor = toHeaderTextColor(husl);
            this.tintColor = toTintColor(husl);
        }
    }

    /**
     * Returns the array of person colors which are ordered by proxy order.
     * @return The array of person colors which are ordered by proxy order.
     */
    public int[] getPersonColors(Context context) {
        // ordered by proxy order
        return new int[] { getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_1),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_2),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_3),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_4),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_5),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_6),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_7) };
    }

    /**
     * Returns the person color for a given index.
     * @param index The index to get the color from. Valid indexes are 1 - 7.
     * @return The color at the given index.
     */
    public int getPersonColor(Context context, int index) {
        // Indexes are 1-based; anything outside 1..7 yields 0 rather than an exception.
        return (index < 1 || index > 7) ? 0 : getPersonColors(context)[index - 1];
    }

    /**
     * Returns the person color index for a given color.
     * @param color The color to get the index of.
     * @return The person color index for a given color.
     */
    public int getPersonColorIndex(Context context, int color) {
        // Returns the first match, so if two person colors resolve to the same value the lower
        // index wins. 0 means no match. Each probe rebuilds all seven colors.
        for (int ix = 1; ix <= 7; ix++) {
            if (getPersonColor(context, ix) == color) {
                return ix;
            }
        }
        return 0;
    }

    /**
     * Returns the person color for a given IPEPerson.
     * @param pers The IPEPerson to get the color for.
     * @return The person color for a given IPEPerson.
     */
    public int getPersonColor(Context context, IPEPerson pers) {
        // The position in the person list picks the color and wraps after seven. The eighth person
        // (index 7) shares the first person's color.
        int index = ContextProvider.get().getContext(AccountUtil.getOrganization(), AccountUtil.getUser()).getPersonList().indexOf(pers);
        int[] personColors = getPersonColors(context);
        return index < 0 ? 0 : personColors[index % personColors.length];
    }

    /**
     * Returns the text to be used for a given IPEPerson.
     * @param pers The IPEPerson to get the text color for.
     * @return The text color for a given IPEPerson.
     */
    public int getPersonTextColor(Context context, IPEPerson pers) {
        // Uses the same position and wrap as getPersonColor, so a person's text color stays paired
        // with their color.
        int index = ContextProvider.get().getContext(AccountUtil.getOrganization(), AccountUtil.getUser()).getPersonList().indexOf(pers);
        int[] personTextColors = getPersonTextColors(context);
        return index < 0 ? 0 : personTextColors[index % personTextColors.length];
    }

    /**
     * Returns the array of person text colors which are ordered by proxy order.
     * @return The array of person text colors which are ordered by proxy order.
     */
    public int[] getPersonTextColors(Context context) {
        // ordered by proxy order
        return new int[] { getBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_1),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_2),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_3),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_4),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_5),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_6),
                getBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_7) };
    }

    /**
     * Returns the person text color for a given index.
     * @param index The index to get the color from. Valid indexes are 1 - 7.
     * @return The person text color at the given index.
     */
    public int getPersonTextColor(Context context, int index) {
        return (index < 1 || index > 7) ? 0 : getPersonTextColors(context)[index - 1];
    }

    /**
     * Converts a primary color in HUSL into a background color.
     * @param primary The primary color in HUSL to convert.
     * @return The background color.
     */
    private static int toBackgroundColor(HuslColor primary) {
        // Lightness is fixed at 96 and saturation raised to at least 75, so only the primary's hue
        // carries over. Unlike the other derivations, this one uses the HUSLp conversion.
        return ColorConverter.convertHUSLpColorToColor(new HuslColor(primary.getHue(), Math.max(primary.getSaturation(), 75.0), 96.0));
    }

    /**
     * Converts a primary color in HUSL into a bar tint color.
     * @param primary The primary color in HUSL to convert.
     * @return The bar tint color.
     */
    private static int toBarTintColor(HuslColor primary) {
        // Lightness is capped at 76, so a primary at 90 becomes 76 while darker primaries pass
        // through.
        return ColorConverter.convertHUSLColorToColor(new HuslColor(primary.getHue(),
                primary.getSaturation(),
                Math.min(primary.getLightness(), 76.0)));
    }

    /**
     * Converts a bar tint color in HUSL into a status bar tint color.
     * @param barTintHuslColor The bar tint color in HUSL to convert.
     * @return The status bar tint color.
     */
    private static int toStatusBarColor(HuslColor barTintHuslColor) {
        // Lightness is 15 below the bar tint, capped at 61. Bar tint 76 gives 61, and bar tint 50
        // gives 35.
        return ColorConverter.convertHUSLColorToColor(new HuslColor(barTintHuslColor.getHue(),
                barTintHuslColor.getSaturation(),
                Math.min(barTintHuslColor.getLightness() - 15, 61.0)));
    }

    /**
     * Converts a primary color in HUSL into a header text color.
     * @param primary The primary color in HUSL to convert.
     * @return The header text color.
     */
    private static int toHeaderTextColor(HuslColor primary) {
        // Saturation is capped at 60, and lightness is the primary's minus 10, clamped to 20..45.
        // For example, lightness 70 gives 45, 40 gives 30 and 25 gives 20.
        return ColorConverter.convertHUSLColorToColor(new HuslColor(primary.getHue(),
                Math.min(primary.getSaturation(), 60.0),
                Math.min(Math.max(primary.getLightness() - 10, 20.0), 45.0)));
    }

    /**
     * Converts a primary color in HUSL into a tint color.
     * @param primary The primary color in HUSL to convert.
     * @return The tint color.
     */
    private static int toTintColor(HuslColor primary) {
        // Saturation is raised to at least 75, and lightness is the primary's minus 10, clamped to
        // 30..60. For example, lightness 80 gives 60, 50 gives 40 and 30 gives 30.
        return ColorConverter.convertHUSLColorToColor(new HuslColor(primary.getHue(),
                Math.max(primary.getSaturation(), 75.0),
                Math.min(Math.max(primary.getLightness() - 10, 30.0), 60.0)));
    }

    /**
     * Gets the value of a branded color based off of the CSS defined on the server.
     * @param key The key for the web color.
     * @return The value of the web color.
     */
    private Integer getWebCssColor(String key) {
        // Server colors are read only when the whole configuration is valid, even though only
        // brandingSettings is used here.
        if (!isValid())
            return null;

        if (brandingSettings.getColorSettings() != null
                && brandingSettings.getColorSettings().getColorMap() != null
                && brandingSettings.getColorSettings().getColorMap().containsKey(key)) {
            // The map value is cast to String and parsed as an RGBA string.
            return ColorUtil.parseRGBAString((String) brandingSettings.getColorSettings().getColorMap().get(key));
        }
        return null;
    }


    /**
     * MyChart branding settings paths. Defines CSS stylesheets path where retrieve branded colors
     * and images relative path for branded images.
     */
    public static class BrandingPaths implements Serializable {

        /**
         * Builds default paths under siteName and leaves the acorDEX flag false. When filled
         * through Gson, the fields come from the annotated keys instead.
         */
        public BrandingPaths(String siteName) {
            this._brandingCSSRelativePath = siteName + "/styles/brandingsettings.css";
            this._headerBackgroundImageRelativePath = siteName + "/images/background_mobile.png";
            this._baseImageDirectory = siteName + "/images/";
        }

        /**
         * baseUrl is prefixed directly, so it must end with "/"; the locale is appended as given.
         */
        public static String buildLoadAssetsUrl(String baseUrl, String locale) {
            return baseUrl + "api/MobileAssets/LoadMobileAssets?lang=" + locale;
        }

        public String getBrandingSettingsPath() {
            return _brandingCSSRelativePath;
        }

        public String getHeaderBackgroundImagePath() {
            return _headerBackgroundImageRelativePath;
        }

        /**
         * Gets whether or not the branding configuration has an acorDEX license.
         * @return Whether or not the branding configuration has an acorDEX license.
         */
        public boolean hasAcordexLicense() {
            return _hasAcordexLicense;
        }

        public String getBaseImageDirectory() {
            return _baseImageDirectory;
        }

        /**
         * Each key is accepted in camelCase or PascalCase.
         */
        @SerializedName(value = "brandingSettings", alternate = "BrandingSettings")
        private String _brandingCSSRelativePath;

        @SerializedName(value = "backgroundImage", alternate = "BackgroundImage")
        private String _headerBackgroundImageRelativePath;

        @SerializedName(value = "hasAcordexLicense", alternate = "HasAcordexLicense")
        private boolean _hasAcordexLicense;

        @SerializedName(value = "baseImageDirectory", alternate ="BaseImageDirectory")
        private String _baseImageDirectory;
    }



    /**
     * The keys available for branded colors. Contains Pairs with corresponding keys for web branded colors
     * and web branded colors can be retrieved from URLs in Settings CSS
     * and local branded colors resources id.
     *
     * A BrandedColor is bound to the app via case in getBrandedColor()
     * A CSS variable is bound to a local BrandedColor via getWebCssColor()
     */
    private enum BrandedColorsMap
    {
        /**
         * Each entry holds the theme color, an optional app color resource, an optional server CSS
         * key and a default provider. A null resource or key skips that step in
         * getConfiguredColor.
         */
        UNKNOWN(
                IPETheme.BrandedColor.UNKNOWN,
                null,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_Black)),

        PERSON_COLOR_1(
                IPETheme.BrandedColor.PERSON_COLOR_1,
                null,
                "WPColor-ProxyIndicator1",
                (context, config) -> context.getResources().getColor(R.color.wp_default_person_color_1)),

        PERSON_COLOR_2(
                IPETheme.BrandedColor.PERSON_COLOR_2,
                null,
                "WPColor-ProxyIndicator2",
                (context, config) -> context.getResources().getColor(R.color.wp_default_person_color_2)),

        PERSON_COLOR_3(
                IPETheme.BrandedColor.PERSON_COLOR_3,
                null,
                "WPColor-ProxyIndicator3",
                (context, config) -> context.getResources().getColor(R.color.wp_default_person_color_3)),

        PERSON_COLOR_4(
                IPETheme.BrandedColor.PERSON_COLOR_4,
                null,
                "WPColor-ProxyIndicator4",
                (context, config) -> context.getResources().getColor(R.color.wp_default_person_color_4)),

        PERSON_COLOR_5(
                IPETheme.BrandedColor.PERSON_COLOR_5,
                null,
                "WPColor-ProxyIndicator5",
                (context, config) -> context.getResources().getColor(R.color.wp_default_person_color_5)),

        PERSON_COLOR_6(
                IPETheme.BrandedColor.PERSON_COLOR_6,
                null,
                "WPColor-ProxyIndicator6",
                (context, config) -> context.getResources().getColor(R.color.wp_default_person_color_6)),

        PERSON_COLOR_7(
                IPETheme.BrandedColor.PERSON_COLOR_7,
                null,
                "WPColor-ProxyIndicator7",
                (context, config) -> context.getResources().getColor(R.color.wp_default_person_color_7)),

        /**
         * The default text color is the matching person color, darkened to HUSL lightness 35 or
         * below.
         */
        PERSON_TEXT_COLOR_1(
                IPETheme.BrandedColor.PERSON_TEXT_COLOR_1,
                null,
                "WPColor-ProxyTextIndicator1",
                (context, config) -> config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_1, context)),

        PERSON_TEXT_COLOR_2(
                IPETheme.BrandedColor.PERSON_TEXT_COLOR_2,
                null,
                "WPColor-ProxyTextIndicator2",
                (context, config) -> config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_2, context)),

        PERSON_TEXT_COLOR_3(
                IPETheme.BrandedColor.PERSON_TEXT_COLOR_3,
                null,
                "WPColor-ProxyTextIndicator3",
                (context, config) -> config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_3, context)),

        PERSON_TEXT_COLOR_4(
                IPETheme.BrandedColor.PERSON_TEXT_COLOR_4,
                null,
                "WPColor-ProxyTextIndicator4",
                (context, config) -> config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_4, context)),

        PERSON_TEXT_COLOR_5(
                IPETheme.BrandedColor.PERSON_TEXT_COLOR_5,
                null,
                "WPColor-ProxyTextIndicator5",
                (context, config) -> config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_5, context)),

        PERSON_TEXT_COLOR_6(
                IPETheme.BrandedColor.PERSON_TEXT_COLOR_6,
                null,
                "WPColor-ProxyTextIndicator6",
                (context, config) -> config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_6, context)),

        PERSON_TEXT_COLOR_7(
                IPETheme.BrandedColor.PERSON_TEXT_COLOR_7,
                null,
                "WPColor-ProxyTextIndicator7",
                (context, config) -> config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_7, context)),

        BACKGROUND_COLOR(
                IPETheme.BrandedColor.BACKGROUND_COLOR,
                R.color.Branding_BackgroundColor,
                "WPColor-ThemedFadedContainerBack",
                (context, config) -> Color.parseColor("#edf3f9")),


        /**
         * Entries with no CSS key resolve only from an app resource or their default, so server
         * branding never reaches them.
         */
        BAR_BUTTON_COLOR(
                IPETheme.BrandedColor.BAR_BUTTON_COLOR,
                R.color.Branding_BarButtonColor,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_White)),

        BAR_TEXT_COLOR(
                IPETheme.BrandedColor.BAR_TEXT_COLOR,
                R.color.Branding_BarTextColor,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_White)),

        /**
         * The same CSS key feeds bar tint, tab bar selection, tint and unread indicator, so one
         * server value changes all four.
         */
        BAR_TINT_COLOR(
                IPETheme.BrandedColor.BAR_TINT_COLOR,
                R.color.Branding_BarTintColor,
                "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),

        /**
         * The default resolves LEGACY_HEADER_BACKGROUND_COLOR in full, which shares this resource
         * and adds its own CSS key and fixed color.
         */
        HEADER_BACKGROUND_COLOR(
                IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR,
                R.color.Branding_HeaderBackgroundColor,
                "WPColor-BrandMobileBackground",
                (context, config) -> config.getBrandedColor(context, IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR)),

        LEGACY_HEADER_BACKGROUND_COLOR(
                IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR,
                R.color.Branding_HeaderBackgroundColor,
                "WPColor-BrandBackground",
                (context, config) -> Color.parseColor("#246fb5")),

        HEADER_TEXT_COLOR(
                IPETheme.BrandedColor.HEADER_TEXT_COLOR,
                R.color.Branding_HeaderTextColor,
                "WPColor-ThemedHeader",
                (context, config) -> Color.parseColor("#246fb5")),

        INCONCLUSIVE_BUTTON_COLOR(
                IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR,
                R.color.Branding_InconclusiveButtonColor,
                "WPColor-ActionButtonInconclusiveBack",
                (context, config) -> Color.parseColor("#a67cde")),

        INFORMATIONAL_BACKGROUND_COLOR(
                IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR,
                null,
                "WPColor-InformationalWarningBack",
                (context, config) -> Color.parseColor("#e0f1ff")),

        LINK_COLOR(
                IPETheme.BrandedColor.LINK_COLOR,
                R.color.Branding_LinkColor,
                "WPColor-BrandTertiary",
                (context, config) -> Color.parseColor("#00a1db")),

        LOGIN_BUTTON_COLOR(
                IPETheme.BrandedColor.LOGIN_BUTTON_COLOR,
                R.color.Branding_LoginButtonColor,
                "WPColor-ActionButtonPositiveBack",
                (context, config) -> Color.parseColor("#09aa71")),

        LOGIN_BUTTON_TEXT_COLOR(
                IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR,
                R.color.Branding_LoginButtonTextColor,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_White)),

        NEGATIVE_BACKGROUND_COLOR(
                IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR,
                null,
                "WPColor-NegativeFaint",
                (context, config) -> Color.parseColor("#ffe8e8")),

        NEGATIVE_BUTTON_COLOR(
                IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR,
                R.color.Branding_NegativeButtonColor,
                "WPColor-ActionButtonNegativeBack",
                (context, config) -> Color.parseColor("#d75e56")),

        NEGATIVE_BUTTON_TEXT_COLOR(
                IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR,
                R.color.Branding_NegativeButtonTextColor,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_White)),

        NEGATIVE_TEXT_COLOR(
                IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR,
                null,
                "WPColor-NegativeBright",
                (context, config) -> Color.parseColor("#d80000")),

        NEUTRAL_BUTTON_COLOR(
                IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR,
                R.color.Branding_NeutralButtonColor,
                "WPColor-ActionButtonDefaultBack",
                (context, config) -> Color.parseColor("#0091ea")),

        NEUTRAL_BUTTON_TEXT_COLOR(
                IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR,
                R.color.Branding_NeutralButtonTextColor,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_White)),

        POSITIVE_BACKGROUND_COLOR(
                IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR,
                null,
                "WPColor-PositiveFaint",
                (context, config) -> Color.parseColor("#ccffd8")),

        POSITIVE_BUTTON_COLOR(
                IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR,
                R.color.Branding_PositiveButtonColor,
                "WPColor-ActionButtonPositiveBack",
                (context, config) -> Color.parseColor("#09aa71")),

        POSITIVE_BUTTON_TEXT_COLOR(
                IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR,
                R.color.Branding_PositiveButtonTextColor,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_White)),

        POSITIVE_TEXT_COLOR(
                IPETheme.BrandedColor.POSITIVE_TEXT_COLOR,
                null,
                "WPColor-PositiveDim",
                (context, config) -> Color.parseColor("#0f784a")),

        SIGNUP_BUTTON_COLOR(
                IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR,
                R.color.Branding_SignUpButtonColor,
                null,
                (context, config) -> Color.parseColor("#eeeeee")),

        SIGNUP_BUTTON_TEXT_COLOR(
                IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR,
                R.color.Branding_SignUpButtonTextColor,
                null,
                (context, config) -> context.getResources().getColor(R.color.wp_Black)),

        /**
         * With no CSS key, the default derives from the fully resolved bar tint, so server or
         * primary-color changes to the bar carry over to the status bar.
         */
        STATUS_BAR_TINT_COLOR(
                IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR,
                R.color.Branding_StatusBarTintColor,
                null,
                (context, config) -> toStatusBarColor(ColorConverter.convertColorToHUSLColor(config.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR)))),

        TAB_BAR_SELECTED_ITEM_COLOR(
                IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR,
                R.color.Branding_TabBarSelectedItemColor,
                "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),

        TINT_COLOR(
                IPETheme.BrandedColor.TINT_COLOR,
                R.color.Branding_TintColor,
                "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),

        UNREAD_INDICATOR_COLOR(
                IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR,
                R.color.Branding_UnreadIndicatorColor,
                "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),

        UNREAD_INDICATOR_DOT_COLOR(
                IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR,
                null,
                "WPColor-UnviewedIndicatorBack",
                (context, config) -> Color.parseColor("#41a0ff")),

        WARNING_BACKGROUND_COLOR(
                IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR,
                null,
                "WPColor-VerySoftWarningBack",
                (context, config) -> Color.parseColor("#ffffd0"));

        /**
         * _brandedColor must be unique across entries, because getMapping returns the first match.
         */
        private final IPETheme.BrandedColor _brandedColor;
        private final Integer _brandedAppColorRes;
        private final String _webCSSColorKey;
        private final ColorProvider _defaultColorProvider;



        /**
         * Default providers receive the configuration so they can derive from other branded
         * colors.
         */
        private interface ColorProvider {
            int getColor(Context context, MyChartBrandingConfiguration config);
        }

        /**
         * Gets the BrandedColor that correlates with the desired app mapping.
         * @param brandedColor A BrandedColor that determines which mapping is returned.
         * @return The BrandedColor that correlates with the desired app mapping.
         */
        public static BrandedColorsMap getMapping(IPETheme.BrandedColor brandedColor) {
            // Linear scan over all entries. It returns null when the theme color has no entry, and
            // getBrandedColor then ends in black.
            for (BrandedColorsMap i : BrandedColorsMap.values()) {
                if (i._brandedColor.equals(brandedColor)) {
                    return i;
                }
            }
            return null;
        }

        BrandedColorsMap(IPETheme.BrandedColor brandedColor,
                         Integer brandedResourceKey,
                         String webCSSColorKey,
                         ColorProvider colorProvider) {
            this._brandedColor = brandedColor;
            this._brandedAppColorRes = brandedResourceKey;
            this._webCSSColorKey = webCSSColorKey;
            _defaultColorProvider = colorProvider;
        }

        public Integer getBrandedAppColorRes() {
            return _brandedAppColorRes;
        }

        public Integer getDefaultColor(Context context, MyChartBrandingConfiguration config) {
            // A null context yields no default rather than calling providers that need resources.
            if (_defaultColorProvider != null && context != null) {
                return _defaultColorProvider.getColor(context, config);
            }
            return null;
        }

        public String getWebCSSColorKey() {
            return _webCSSColorKey;
        }
    }


    /**
     * Blank constructor.
     */
    public MyChartBrandingConfiguration() {

    }
}
