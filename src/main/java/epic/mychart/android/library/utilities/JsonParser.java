package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.JsonObject;

/**
 * Reads server answers written in JSON.
 */
public final class JsonParser {
    private JsonParser() {
    }

    /**
     * Reads the object under the root name into the given class.
     */
    public static <T> T parse(String json, String root, Class<T> type) {
        JsonObject object = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        return GsonUtil.getGson().fromJson(object.get(root), type);
    }
}
