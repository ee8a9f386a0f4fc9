/*
 * Tests DocumentRepository against a fresh SQLite database per test. Search needs at least two
 * characters, treats LIKE wildcards as plain text and honours the limit. setStatus reports the
 * previous status and whether it changed. markExpired expires each overdue active document once,
 * and unnotifiedExpired lists it until markExpiryNotified is called.
 */
package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.calnoro.Fixtures;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentRepositoryTest {

    /**
     * PT0S is a zero duration, so each card's expiresAt is its issue instant.
     */
    private static final DocumentType CARD = Fixtures.type("id: card\nexpires-after: PT0S\nfields:\n  - {key: name, type: text, searchable: true}");
    private static final UUID OWNER = UUID.randomUUID();

    @TempDir
    Path folder;

    private DocumentRepository repository;

    @BeforeEach
    void open() {
        // Type ids are resolved through the map's get, so only card is known.
        repository = new DocumentRepository(Fixtures.database(folder), new FieldValueCodec(), Map.of(CARD.id(), CARD)::get);
    }

    private Document issue(String name) {
        return repository.issue(CARD, OWNER, "test", Map.of("name", new FieldValue.TextValue(name))).join();
    }

    private List<String> search(String query, int limit) {
        return repository.search("name", query, limit).join().stream().map(Document::number).toList();
    }

    @Test
    void searchNeedsTwoCharactersTakesLikeCharactersLiterallyAndKeepsTheLimit() {
        issue("Иван 100%");
        issue("Иванна_Ко");
        issue("Ника");
        // The upper-case query matches "Иван 100%" and "Иванна_Ко" regardless of case, in issue
        // order, but not "Ника".
        assertEquals(List.of("1", "2"), search("ИВАН", 50));
        assertEquals(List.of("1"), search("иван", 1));
        // A single character returns nothing.
        assertEquals(List.of(), search("и", 50));
        // "%" is literal: "0%" matches only "Иван 100%".
        assertEquals(List.of("1"), search("0%", 50));
        // "_" is literal: as a wildcard, "_к" would also match "ик" in "Ника".
        assertEquals(List.of("2"), search("_к", 50));
        // As a LIKE pattern, "в%0" would match "Иван 100%", but literally it appears nowhere.
        assertEquals(List.of(), search("в%0", 50));
        // A limit of 0 fails the future with IllegalArgumentException, which join wraps in
        // CompletionException.
        assertInstanceOf(IllegalArgumentException.class,
                assertThrows(CompletionException.class, () -> repository.search("name", "иван", 0).join()).getCause());
    }

    @Test
    void setStatusTellsUnchangedChangedAndMissing() {
        String id = issue("Стив").id();
        // The first component is the previous status and the second is whether it changed: ACTIVE
        // to ACTIVE is reported as unchanged.
        assertEquals(new StatusChange(DocumentStatus.ACTIVE, false), repository.setStatus(id, DocumentStatus.ACTIVE).join());
        assertEquals(new StatusChange(DocumentStatus.ACTIVE, true), repository.setStatus(id, DocumentStatus.REVOKED).join());
        assertEquals(DocumentStatus.REVOKED, repository.byId(id).join().orElseThrow().status());
        assertInstanceOf(DocumentNotFoundException.class,
                assertThrows(CompletionException.class, () -> repository.setStatus("missing", DocumentStatus.REVOKED).join()).getCause());
    }

    @Test
    void overdueDocumentsExpireOnceAndNotifyOnce() {
        // This document is overdue too, but it is revoked, so markExpired must skip it.
        String revoked = issue("Старый").id();
        repository.setStatus(revoked, DocumentStatus.REVOKED).join();
        Document active = issue("Стив");
        Instant later = active.expiresAt().plusSeconds(1);
        // At exactly expiresAt nothing expires; only a later instant counts as overdue.
        assertEquals(List.of(), repository.markExpired(active.expiresAt()).join());
        assertEquals(List.of(active.id()), repository.markExpired(later).join().stream().map(Document::id).toList());
        // A second pass at the same instant returns nothing, because the document is already
        // expired.
        assertEquals(List.of(), repository.markExpired(later).join());
        assertEquals(List.of(active.id()), repository.unnotifiedExpired(OWNER).join().stream().map(Document::id).toList());
        repository.markExpiryNotified(active.id()).join();
        assertEquals(List.of(), repository.unnotifiedExpired(OWNER).join());
    }
}
