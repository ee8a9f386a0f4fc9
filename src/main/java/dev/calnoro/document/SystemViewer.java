package dev.calnoro.document;

import java.util.UUID;

/** An unrestricted viewer for trusted callers, identified by the nil uuid. */
enum SystemViewer implements Viewer {

    INSTANCE;

    private static final UUID NIL = new UUID(0L, 0L);

    @Override
    public UUID uuid() {
        return NIL;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
