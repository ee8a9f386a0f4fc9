/*
 * Checks DocumentAccess.visibleFields: a field with visible-to is returned only to holders of that
 * permission, to the document's owner, and to holders of ADMIN_PERMISSION. Fields without it go to
 * anyone.
 */
package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnoro.Fixtures;
import dev.calnoro.Fixtures.TestViewer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DocumentAccessTest {

    @Test
    void aFieldUnderVisibleToIsSeenByItsHoldersTheOwnerAndAdminsOnly() {
        DocumentType type = Fixtures.type("""
                id: card
                fields:
                  - {key: name, type: text}
                  - {key: address, type: text, visible-to: calnoro.police}
                """);
        Map<String, FieldValue> values = Map.of("name", new FieldValue.TextValue("Стив"), "address", new FieldValue.TextValue("Мост"));
        UUID owner = UUID.randomUUID();
        DocumentAccess access = new DocumentAccess();
        // A stranger with no permissions gets only the unrestricted name field.
        assertEquals(Set.of("name"), access.visibleFields(type, values, owner, new TestViewer(UUID.randomUUID(), Set.of())).keySet());
        // A police permission holder, the owner and an admin each get the full map back.
        for (TestViewer viewer : new TestViewer[] {new TestViewer(UUID.randomUUID(), Set.of("calnoro.police")),
                new TestViewer(owner, Set.of()), new TestViewer(UUID.randomUUID(), Set.of(DocumentAccess.ADMIN_PERMISSION))}) {
            assertEquals(values, access.visibleFields(type, values, owner, viewer));
        }
    }
}
