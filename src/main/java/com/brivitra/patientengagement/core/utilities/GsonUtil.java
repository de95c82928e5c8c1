package com.brivitra.patientengagement.core.utilities;

import com.google.gson.Gson;

/**
 * The app's shared Gson.
 */
public final class GsonUtil {
    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
