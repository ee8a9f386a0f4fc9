/*
 * Custom hook that turns a value into a JSON element, with a context for nested values.
 */
package dev.calnoro.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
   JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
