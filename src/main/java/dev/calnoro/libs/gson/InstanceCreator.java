/*
 * Supplies a new instance of the requested type during deserialization.
 */
package dev.calnoro.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
   T createInstance(Type type);
}
