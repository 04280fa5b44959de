package com.salesforce.android.cases.core.internal.http.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import com.salesforce.android.cases.core.internal.http.response.CaseDetailResponse;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a case detail body into a CaseDetailResponse and also collects its custom fields.
 * Serialization isn't supported here.
 */
public class CaseDetailResponseAdapter extends TypeAdapter<CaseDetailResponse> {

    /**
     * This pattern needs milliseconds and a numeric zone offset such as +0000.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private CaseDetailResponseAdapter() {}

    public static CaseDetailResponseAdapter create() {
        return new CaseDetailResponseAdapter();
    }

    @Override
    public CaseDetailResponse read(JsonReader reader) {
        // The body is turned into a tree so it can be read twice: once for typed binding and once
        // for the key scan. A top level that isn't an object throws. Numbers keep the text they
        // were written with, so 5 stays "5".
        JsonObject json = gson.<JsonElement>fromJson(reader, JsonElement.class).getAsJsonObject();
        CaseDetailResponse caseDetailResponse = gson.fromJson(json, CaseDetailResponse.class);

        // Custom Salesforce fields end with "__c"
        Map<String, String> customFields = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (entry.getKey().endsWith("__c")) {
                // A nested object value makes getAsString throw.
                customFields.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // Any custom fields already on the response are replaced. The map is empty when no key
        // ends in "__c".
        caseDetailResponse.setCustomFields(customFields);
        return caseDetailResponse;
    }

    @Override
    public void write(JsonWriter writer, CaseDetailResponse value) {}
}
