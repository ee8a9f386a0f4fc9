/*
 * Test helpers: type parses YAML text with the real parser, database opens a SQLite file in the
 * given folder and blocks until the core migrations are applied, and TestViewer answers permission
 * checks from a fixed set.
 */
package dev.calnoro;

import dev.calnoro.document.DocumentType;
import dev.calnoro.document.DocumentTypeParser;
import dev.calnoro.document.Viewer;
import dev.calnoro.storage.CoreSchema;
import dev.calnoro.storage.SqliteStorage;
import dev.calnoro.storage.StorageExecutor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

/** Types from YAML text, a migrated database and viewers, for the rule tests. */
public final class Fixtures {

    private Fixtures() {
    }

    public static DocumentType type(String yaml) {
        return new DocumentTypeParser().parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    }

    public static StorageExecutor database(Path folder) {
        StorageExecutor executor = new StorageExecutor(new SqliteStorage(folder.resolve("calnoro.db").toFile()));
        executor.migrate(CoreSchema.migrations()).join();
        return executor;
    }

    /**
     * Permission checks are plain set membership, with no wildcards or defaults.
     */
    public record TestViewer(UUID uuid, Set<String> permissions) implements Viewer {

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }
    }
}
