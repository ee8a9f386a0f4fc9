/*
 * Maps a node to the anchor name used when serializing it.
 */
package dev.calnoro.libs.snakeyaml.serializer;

import dev.calnoro.libs.snakeyaml.nodes.Node;

public interface AnchorGenerator {
    String nextAnchor(Node node);
}
