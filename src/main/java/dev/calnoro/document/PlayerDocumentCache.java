package dev.calnoro.document;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player active-documents view: one slot per type holds at most one ACTIVE document. A stored
 * non-ACTIVE document leaves its slot empty.
 */
public final class PlayerDocumentCache {

    private final Map<UUID, Map<String, Document>> byOwner = new ConcurrentHashMap<>();

    /** Replaces the owner's slots with the ACTIVE documents from a repository snapshot. */
    public void load(UUID owner, List<Document> documents) {
        Map<String, Document> byType = new ConcurrentHashMap<>();
        for (Document document : documents) {
            if (document.status() == DocumentStatus.ACTIVE) {
                byType.put(document.type(), document);
            }
        }
        byOwner.put(owner, byType);
    }

    /** The slot must mirror the stored state: ACTIVE occupies it, any other status empties it. */
    public void put(UUID owner, Document document) {
        if (document.status() != DocumentStatus.ACTIVE) {
            evict(owner, document.type());
            return;
        }
        byOwner.computeIfAbsent(owner, key -> new ConcurrentHashMap<>()).put(document.type(), document);
    }

    public void evict(UUID owner, String typeId) {
        Map<String, Document> byType = byOwner.get(owner);
        if (byType != null) {
            byType.remove(typeId);
        }
    }

    public void remove(UUID owner) {
        byOwner.remove(owner);
    }

    public Optional<Document> get(UUID owner, String typeId) {
        Map<String, Document> byType = byOwner.get(owner);
        return byType == null ? Optional.empty() : Optional.ofNullable(byType.get(typeId));
    }

    /** All cached ACTIVE documents of an owner, keyed by type. */
    public Map<String, Document> snapshot(UUID owner) {
        Map<String, Document> byType = byOwner.get(owner);
        return byType == null ? Map.of() : Collections.unmodifiableMap(byType);
    }
}
