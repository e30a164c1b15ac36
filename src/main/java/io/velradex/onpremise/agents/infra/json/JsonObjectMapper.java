package io.velradex.onpremise.agents.infra.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import lombok.experimental.UtilityClass;

/**
 * The one JSON mapper of the agent. Fields the classes do not know are ignored, so a newer
 * server can add fields.
 */
@UtilityClass
public class JsonObjectMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T toObject(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("Failed to parse %s from json: %s", clazz.getSimpleName(), e.getMessage()), e);
        }
    }

    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("Failed to write %s as json: %s", object.getClass().getSimpleName(), e.getMessage()), e);
        }
    }
}
