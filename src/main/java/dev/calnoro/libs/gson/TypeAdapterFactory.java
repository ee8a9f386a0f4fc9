/*
 * Builds type adapters on demand for requested type tokens, given the owning instance.
 */
package dev.calnoro.libs.gson;

import dev.calnoro.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
   <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
