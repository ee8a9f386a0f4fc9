/*
 * Lets custom serializers turn nested objects into JSON, optionally with an explicit type.
 */
package dev.calnoro.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
   JsonElement serialize(Object src);

   JsonElement serialize(Object src, Type typeOfSrc);
}
