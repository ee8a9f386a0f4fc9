/*
 * Lets custom deserializers hand nested elements back to the engine for decoding.
 */
package dev.calnoro.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
   <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
