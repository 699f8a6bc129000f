/*
 * Gson deserializer that builds an Event from a JSON object, using its type string to choose the
 * class the nested data object is parsed into: location, activity or health. id, recorded_at and
 * type are read as strings and passed into the Event unchanged.
 */
package com.dranetec.sdk.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EventAdapter implements JsonDeserializer<Event> {
    @Override
    public Event deserialize(JsonElement json,Type typeOfT,JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject eventJson = json.getAsJsonObject();
        String id = eventJson.get("id").getAsString();
        String recordedAt = eventJson.get("recorded_at").getAsString();
        String type = eventJson.get("type").getAsString();

        Class eventDataType;
        // Any other type, for example sleep, ends the parse with a JsonParseException naming the
        // type.
        switch (type) {
            case "location" : eventDataType = CoreSdkLocationData.class; break;
            case "activity" : eventDataType = ActivityData.class; break;
            case "health" : eventDataType = HealthData.class; break;
            default: throw new JsonParseException("Can't instantiate event for type " + type);
        }
        JsonElement dataElement = eventJson.get("data");
        // Parsing goes back through the context, so the data class is read with the caller's Gson
        // settings and adapters.
        EventData eventData = context.deserialize(dataElement, eventDataType);
        return new Event(id, recordedAt, type, eventData);
    }
}
