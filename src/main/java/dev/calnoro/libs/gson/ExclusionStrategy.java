/*
 * Callback deciding which fields and whole classes JSON conversion should skip.
 */
package dev.calnoro.libs.gson;

public interface ExclusionStrategy {
   boolean shouldSkipField(FieldAttributes field);

   boolean shouldSkipClass(Class<?> clazz);
}
