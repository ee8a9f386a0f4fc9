/*
 * Tests NumberGenerator templates: no template gives the bare sequence, {seq:N} zero-pads to N
 * digits, and a template without a placeholder has the sequence appended. Each type id keeps its
 * own counter.
 */
package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnoro.Fixtures;
import dev.calnoro.storage.StorageExecutor;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NumberGeneratorTest {

    @TempDir
    Path folder;

    private String next(StorageExecutor database, String yaml) {
        // Each number is drawn in its own transaction on the shared database.
        return database.inTransaction(connection -> new NumberGenerator().next(connection, Fixtures.type(yaml))).join();
    }

    @Test
    void templatesPadInsertOrAppendTheSequenceKeptPerType() {
        StorageExecutor database = Fixtures.database(folder);
        assertEquals(List.of("1", "2"), List.of(next(database, "id: a"), next(database, "id: a")));
        // Padding with {seq:6} turns 1 into "000001".
        assertEquals("000001", next(database, "id: b\nnumbering: '{seq:6}'"));
        // Type b's counter moves on to 2 even though the template changed. Every placeholder
        // receives the same number, padded or not.
        assertEquals("AB-002/2", next(database, "id: b\nnumbering: 'AB-{seq:3}/{seq}'"));
        // With no placeholder, the sequence is appended. Type c's own counter starts at 1.
        assertEquals("ID1", next(database, "id: c\nnumbering: ID"));
    }
}
