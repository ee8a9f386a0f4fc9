/*
 * Maps a reflected Java field to the JSON member name it uses.
 */
package dev.calnoro.libs.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
   String translateName(Field field);
}
