package com.salesforce.android.cases.core.internal.http.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import com.salesforce.android.cases.core.internal.http.response.DefaultValuesResponse;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a default-values body into a DefaultValuesResponse and also collects every field as a
 * string.
 */
public class DefaultValuesResponseAdapter extends TypeAdapter<DefaultValuesResponse> {

    /**
     * This pattern needs milliseconds and a numeric zone offset such as +0000.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private DefaultValuesResponseAdapter() {}

    public static DefaultValuesResponseAdapter create() {
        return new DefaultValuesResponseAdapter();
    }

    @Override
    public DefaultValuesResponse read(JsonReader reader) {
        // The body is turned into a tree so it can be bound once and then scanned by key. A top
        // level that isn't an object throws. Numbers keep their original text, so 5 is stored
        // as "5".
        JsonObject json = gson.<JsonElement>fromJson(reader, JsonElement.class).getAsJsonObject();
        DefaultValuesResponse caseDetailResponse = gson.fromJson(json, DefaultValuesResponse.class);

        // Every field except the "attributes" metadata is a default value
        Map<String, String> defaultValues = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!"attributes".equals(entry.getKey())) {
                // Standard and custom fields are both kept. A nested object value makes
                // getAsString throw.
                defaultValues.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // Any fields already on the response are replaced.
        caseDetailResponse.setFields(defaultValues);
        return caseDetailResponse;
    }

    @Override
    public void write(JsonWriter writer, DefaultValuesResponse value) {}

}
