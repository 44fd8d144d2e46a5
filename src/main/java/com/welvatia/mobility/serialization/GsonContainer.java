/*
 * Holds one shared Gson instance, used to parse JSON text into a requested ResourceModel subtype
 * or handed out directly.
 */
package com.welvatia.mobility.serialization;

import com.google.gson.Gson;
import com.welvatia.mobility.ui.models.ResourceModel;

public class GsonContainer {
    private static final Gson gson = new Gson();

    public static <T extends ResourceModel> T convertResourceJson(Class<T> clazz, String json) {
        return gson.fromJson(json, clazz);
    }

    public static Gson getGson() {
        return gson;
    }
}
