/*
 * Tests how calnoro placeholders are split into a document type and a field. The first test calls
 * PlaceholderResolver.resolve with an in-memory registry and a documents map keyed by type id. The
 * second goes through the PlaceholderAPI expansion on a running TestServer.
 */
package dev.calnoro.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnoro.Fixtures;
import dev.calnoro.Fixtures.TestViewer;
import dev.calnoro.TestServer;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentStatus;
import dev.calnoro.document.DocumentTypeParser;
import dev.calnoro.document.DocumentTypeRegistry;
import dev.calnoro.document.FieldValue;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderResolverTest {

    @TempDir
    Path folder;

    @Test
    void aLongerTypeIdWinsOverAShorterOneThatIsItsPrefix() {
        DocumentTypeRegistry types = new DocumentTypeRegistry(new DocumentTypeParser());
        // The second type's id starts with the first id plus an underscore, so "license_gun_..."
        // fits both types.
        types.register(Fixtures.type("id: license\nfields:\n  - {key: gun_number, type: text}"));
        types.register(Fixtures.type("id: license_gun\nfields:\n  - {key: calibre, type: text}"));
        UUID owner = UUID.randomUUID();
        Map<String, Document> documents = Map.of(
                "license", new Document("1", "license", owner, "L-1", DocumentStatus.ACTIVE, Instant.now(), null, "t",
                        Map.of("gun_number", new FieldValue.TextValue("G-7"))),
                "license_gun", new Document("2", "license_gun", owner, "LG-2", DocumentStatus.ACTIVE, Instant.now(), null, "t",
                        Map.of("calibre", new FieldValue.TextValue("9 мм"))));
        // The viewer is the owner and holds no permissions.
        TestViewer viewer = new TestViewer(owner, Set.of());
        // This could be read as type license with field gun_number (G-7) or as type license_gun
        // with "number". The longer id wins, giving the document number LG-2.
        assertEquals("LG-2", PlaceholderResolver.resolve("license_gun_number", types, documents, viewer));
        assertEquals("9 мм", PlaceholderResolver.resolve("license_gun_calibre", types, documents, viewer));
        // Only the shorter id matches here, so the result is license's number L-1.
        assertEquals("L-1", PlaceholderResolver.resolve("license_number", types, documents, viewer));
    }

    @Test
    void theExpansionAnswersForThePlayersOwnDocuments() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve");
            server.await("*", "гражданину Steve");
            // The birth date is thirty years and one day back, so the birthday has passed and the
            // age reads 30.
            server.run("/doc set Steve passport given_name Стив", "/doc set Steve passport family_name Иванов",
                    "/doc set Steve passport birth_date " + LocalDate.now().minusYears(30).minusDays(1),
                    "papi Steve %calnoro_name%|%calnoro_age%|%calnoro_has_passport%|%calnoro_passport_valid%|"
                            + "%calnoro_passport_number%|%calnoro_passport_family_name%|%calnoro_passport_x%");
            // The passport number is 000001, and the unknown field x of a known type gives an
            // empty string rather than the raw placeholder, hence the trailing bar.
            server.await("*", "[papi] Стив|30|true|true|000001|Иванов|");
        }
    }
}
