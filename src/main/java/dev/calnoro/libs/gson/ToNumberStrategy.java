/*
 * Decides which Number type a JSON number is read into.
 */
package dev.calnoro.libs.gson;

import dev.calnoro.libs.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {
   Number readNumber(JsonReader reader) throws IOException;
}
