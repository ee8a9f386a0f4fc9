package dev.calnoro.api;

import dev.calnoro.document.DocumentRepository;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.DocumentTypeRegistry;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Фасад публичного API Calnoro для сторонних плагинов. Доступен через
 * {@link #get()} после включения плагина Calnoro.
 *
 * <pre>
 *   CalnoroAPI api = CalnoroAPI.get();
 *   api.getCitizen(uuid).thenAccept(citizen -> { ... });
 * </pre>
 */
public final class CalnoroAPI {

    private static CalnoroAPI instance;

    private final DocumentTypeRegistry documentTypes;
    private final DocumentRepository documentRepository;

    private CalnoroAPI(DocumentTypeRegistry documentTypes, DocumentRepository documentRepository) {
        this.documentTypes = documentTypes;
        this.documentRepository = documentRepository;
    }

    /** Вызывается плагином при включении; не для внешнего кода. */
    public static void install(DocumentTypeRegistry documentTypes, DocumentRepository documentRepository) {
        instance = new CalnoroAPI(documentTypes, documentRepository);
    }

    /** @throws IllegalStateException если плагин Calnoro ещё не включён */
    public static CalnoroAPI get() {
        if (instance == null) {
            throw new IllegalStateException("CalnoroAPI ещё не инициализирован — плагин не включён");
        }
        return instance;
    }

    /**
     * Дескриптор гражданина по uuid. Безопасно вызывать для uuid без записи citizen —
     * тогда действующего документа просто не будет.
     */
    public CompletableFuture<CitizenHandle> getCitizen(UUID uuid) {
        Optional<DocumentType> identityType = documentTypes.identityType();
        if (identityType.isEmpty()) {
            return CompletableFuture.completedFuture(new CitizenHandle(uuid, null, Optional.empty(), documentRepository));
        }
        DocumentType type = identityType.get();
        return documentRepository.byOwnerAndType(uuid, type.id(), DocumentStatus.ACTIVE)
                .thenApply(doc -> new CitizenHandle(uuid, type, doc, documentRepository));
    }
}
