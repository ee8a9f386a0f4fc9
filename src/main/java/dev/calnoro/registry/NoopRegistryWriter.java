/*
 * Implements every registry callback by firing the matching Bukkit event and nothing else, passing
 * the callback's arguments straight into the event constructor. Nothing is stored. Each call goes
 * through the plugin manager's callEvent, which runs the registered listeners on the calling
 * thread before returning. Callers therefore need to invoke these from the thread the event
 * expects; ExpirationTask, for example, moves to the main thread before calling documentExpired.
 */
package dev.calnoro.registry;

import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.FieldValue;
import dev.calnoro.event.CitizenCreatedEvent;
import dev.calnoro.event.DocumentExpiredEvent;
import dev.calnoro.event.DocumentFieldChangedEvent;
import dev.calnoro.event.DocumentIssuedEvent;
import dev.calnoro.event.DocumentRevokedEvent;
import dev.calnoro.event.InspectRequestedEvent;

import java.util.UUID;

import org.bukkit.Bukkit;

public final class NoopRegistryWriter implements RegistryWriter {

    @Override
    public void citizenCreated(UUID citizen) {
        Bukkit.getPluginManager().callEvent(new CitizenCreatedEvent(citizen));
    }

    @Override
    public void documentIssued(Document document) {
        Bukkit.getPluginManager().callEvent(new DocumentIssuedEvent(document));
    }

    @Override
    public void documentRevoked(Document document, DocumentStatus previousStatus) {
        // The previous status is forwarded alongside the document so listeners can see what was
        // revoked.
        Bukkit.getPluginManager().callEvent(new DocumentRevokedEvent(document, previousStatus));
    }

    @Override
    public void documentExpired(Document document) {
        Bukkit.getPluginManager().callEvent(new DocumentExpiredEvent(document));
    }

    @Override
    public void documentFieldChanged(Document document, String fieldKey,
                                     FieldValue previousValue, FieldValue newValue) {
        Bukkit.getPluginManager().callEvent(
            new DocumentFieldChangedEvent(document, fieldKey, previousValue, newValue));
    }

    @Override
    public void inspectRequested(UUID requester, UUID target, boolean forced) {
        Bukkit.getPluginManager().callEvent(new InspectRequestedEvent(requester, target, forced));
    }
}
