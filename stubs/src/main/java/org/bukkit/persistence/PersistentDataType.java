/* Stand-in for Paper's PersistentDataType: the Java type a stored value is read back as. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
