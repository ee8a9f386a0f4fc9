package dev.calnoro.citizen;

import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentRepository;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.DocumentTypeRegistry;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Авто-бутстрап гражданина: гарантирует, что у гражданина есть действующий
 * идентификационный документ. Идемпотентно — не выдаёт дубль, если документ
 * уже есть.
 *
 * <p>Нет идентификационного типа (пустой identity-document) — бутстрап-документ
 * не выдаётся.
 */
public final class CitizenBootstrap {

    private final DocumentTypeRegistry documentTypes;
    private final DocumentRepository documentRepository;

    public CitizenBootstrap(DocumentTypeRegistry documentTypes, DocumentRepository documentRepository) {
        this.documentTypes = documentTypes;
        this.documentRepository = documentRepository;
    }

    /**
     * Нужно ли выдать гражданину идентификационный документ — решение от УЖЕ
     * проверенного факта наличия действующего: выдаём, только если его нет.
     */
    public static boolean needsIdentityDocument(Optional<Document> existingActive) {
        return existingActive.isEmpty();
    }

    /**
     * Гарантирует идентификационный документ: возвращает только что выданный.
     * Optional.empty() — если действующий документ уже есть или в identity-document пусто.
     */
    public CompletableFuture<Optional<Document>> bootstrapAuto(UUID owner) {
        Optional<DocumentType> identityOpt = documentTypes.identityType();
        if (identityOpt.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
        DocumentType type = identityOpt.get();
        return documentRepository.byOwnerAndType(owner, type.id(), DocumentStatus.ACTIVE).thenCompose(existing -> {
            if (!needsIdentityDocument(existing)) return CompletableFuture.completedFuture(Optional.empty());
            return documentRepository.issue(type, owner, "SYSTEM", Map.of()).thenApply(Optional::of);
        });
    }
}
