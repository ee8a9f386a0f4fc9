package dev.calnoro.document;

import java.util.UUID;

/**
 * The "who is asking" of a document read, identified by uuid and queried for permissions.
 */
public interface Viewer {

    UUID uuid();

    boolean hasPermission(String permission);

    /** An unrestricted viewer for trusted callers. */
    static Viewer system() {
        return SystemViewer.INSTANCE;
    }
}
