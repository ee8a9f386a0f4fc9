/*
 * Callback surface for citizen and document lifecycle changes and for inspection requests; each
 * implementation decides what a notification does.
 */
package dev.calnoro.registry;

import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.FieldValue;

import java.util.UUID;

public interface RegistryWriter {

    void citizenCreated(UUID citizen);

    void documentIssued(Document document);

    void documentRevoked(Document document, DocumentStatus previousStatus);

    /** Вызывается из фоновой задачи истечения сроков. */
    void documentExpired(Document document);

    /**
     * Receives both the prior and the new value of the single field named by fieldKey.
     */
    void documentFieldChanged(Document document, String fieldKey,
                              FieldValue previousValue, FieldValue newValue);

    void inspectRequested(UUID requester, UUID target, boolean forced);
}
