/*
 * Parser strictness levels, ordered from most lenient to fully strict.
 */
package dev.calnoro.libs.gson;

public enum Strictness {
   LENIENT,
   LEGACY_STRICT,
   STRICT
}
