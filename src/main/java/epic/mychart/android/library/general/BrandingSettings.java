package epic.mychart.android.library.general;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An organization's branding settings, read from its brandingsettings.css declarations.
 */
public class BrandingSettings implements Serializable {
    private static final Pattern DECLARATION = Pattern.compile("(?:--)?([A-Za-z][\\w-]*)\\s*:\\s*([^;{}]+?)\\s*(?:;|(?=}))");

    private final ColorSettings colorSettings = new ColorSettings();

    /**
     * Reads every "name: value" declaration (a leading "--" dropped); comments are skipped.
     */
    public static BrandingSettings parse(String css) {
        BrandingSettings settings = new BrandingSettings();
        Matcher matcher = DECLARATION.matcher(css.replaceAll("(?s)/\\*.*?\\*/", ""));
        while (matcher.find()) {
            settings.colorSettings.colorMap.put(matcher.group(1), matcher.group(2));
        }
        return settings;
    }

    public ColorSettings getColorSettings() {
        return colorSettings;
    }

    public static class ColorSettings implements Serializable {
        private final HashMap<String, String> colorMap = new HashMap<>();

        public Map<String, String> getColorMap() {
            return colorMap;
        }
    }
}
