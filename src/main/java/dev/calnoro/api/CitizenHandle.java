/*
 * Wraps one player's uuid together with the identity document type and the identity document as
 * they were when the handle was built. getDisplayName and getAge read only that stored snapshot
 * and return at once. getDocument and hasValidDocument ask the repository again on each call and
 * return futures. textByRole and getAge turn a field role into a field key through identityType,
 * then look the key up in the document's values.
 */
package dev.calnoro.api;

import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentRepository;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.FieldRole;
import dev.calnoro.document.FieldValue;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Дескриптор гражданина: uuid + удобные операции над документами. Возвращается
 * {@link CalnoroAPI#getCitizen(UUID)}.
 */
public final class CitizenHandle {

    private final UUID uuid;
    /** Тип идентификационного документа (null, если он не настроен). */
    private final DocumentType identityType;
    /**
     * Fixed at construction, so a document issued or revoked after the handle was built is not
     * seen by getDisplayName or getAge.
     */
    private final Optional<Document> identityDocument;
    private final DocumentRepository documentRepository;

    public CitizenHandle(UUID uuid, DocumentType identityType, Optional<Document> identityDocument, DocumentRepository documentRepository) {
        this.uuid = uuid;
        this.identityType = identityType;
        this.identityDocument = identityDocument;
        this.documentRepository = documentRepository;
    }

    public UUID uuid() {
        return uuid;
    }

    /** Действующий документ заданного типа, если есть. */
    public CompletableFuture<Optional<Document>> getDocument(String typeId) {
        return documentRepository.byOwnerAndType(uuid, typeId, DocumentStatus.ACTIVE);
    }

    /** Есть ли у гражданина действительный документ заданного типа. */
    public CompletableFuture<Boolean> hasValidDocument(String typeId) {
        // An empty result gives false; a found document counts only if isValid holds for the
        // current instant.
        return getDocument(typeId).thenApply(opt -> opt.map(doc -> doc.isValid(Instant.now())).orElse(false));
    }

    /** Отображаемое имя из полей идентификационного документа; прочерк, если документа нет. */
    public String getDisplayName() {
        // The null check on identityType also guards textByRole, which dereferences it without
        // checking.
        if (identityDocument.isEmpty() || identityType == null) return "—";
        Document doc = identityDocument.get();
        String first = textByRole(FieldRole.GIVEN_NAME, doc).orElse("");
        String last = textByRole(FieldRole.FAMILY_NAME, doc).orElse("");
        // Trim handles a missing half: a given name with no family name gives "Anna " before
        // trimming and "Anna" after; if both are missing the result is empty and the dash is
        // returned.
        String name = (first + " " + last).trim();
        return name.isEmpty() ? "—" : name;
    }

    /** Возраст из поля с ролью BIRTH_DATE идентификационного документа; OptionalInt.empty(), если нет. */
    public OptionalInt getAge() {
        if (identityDocument.isEmpty() || identityType == null) return OptionalInt.empty();
        // The result is empty if the type has no BIRTH_DATE field, if the document has no value
        // for that key (Optional.map turns the null into empty), or if the value is not a
        // DateValue. Otherwise full years are counted up to today, so a birthday one day away
        // still gives the lower age.
        return identityType.fieldByRole(FieldRole.BIRTH_DATE)
                .map(f -> identityDocument.get().values().get(f.key()))
                .filter(v -> v instanceof FieldValue.DateValue)
                .map(v -> ((FieldValue.DateValue) v).value())
                .map(birth -> OptionalInt.of(AgeCalculator.age(birth, LocalDate.now())))
                .orElse(OptionalInt.empty());
    }

    /**
     * Precondition: identityType is non-null, which both callers check first; values that are not
     * text are treated as absent.
     */
    private Optional<String> textByRole(FieldRole role, Document doc) {
        return identityType.fieldByRole(role)
                .map(f -> doc.values().get(f.key()))
                .filter(v -> v instanceof FieldValue.TextValue)
                .map(v -> ((FieldValue.TextValue) v).value());
    }
}
