package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the SDK's JSON responses.
 */
public final class JsonParser {
    private JsonParser() {
    }

    /**
     * Reads the JSON into the class. A response wrapped in an object under its root name (such as
     * {"GetMyChartLoginTokenResponse": {...}}) is unwrapped first.
     */
    public static <T> T parse(String json, String rootName, Class<T> responseClass) {
        JsonElement element = com.google.gson.JsonParser.parseString(json);
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(rootName) && object.get(rootName).isJsonObject()) {
                element = object.get(rootName);
            }
        }
        return GsonUtil.getGson().fromJson(element, responseClass);
    }
}
