/*
 * Custom hook that converts a parsed JSON element into a value of type T.
 */
package dev.calnoro.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
   T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
