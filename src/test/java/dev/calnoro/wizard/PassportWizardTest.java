/*
 * Tests the passport wizard. nextField chooses the next field from a type, the values already set
 * and an optional set of skipped keys. isSkip recognises the skip word. The second test walks
 * Steve through /passport fill in chat on a TestServer in self bootstrap mode, then reads the
 * stored values back through placeholders.
 */
package dev.calnoro.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.Fixtures;
import dev.calnoro.TestServer;
import dev.calnoro.document.DocumentType;
import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldValue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PassportWizardTest {

    @TempDir
    Path folder;

    @Test
    void theNextFieldIsTheFirstEmptyOneNeitherSkippedNorAHead() {
        DocumentType type = Fixtures.type("""
                id: passport
                fields:
                  - {key: photo, type: player_head}
                  - {key: given_name, type: text}
                  - {key: family_name, type: text}
                """);
        Map<String, FieldValue> none = Map.of();
        // The player_head photo field is never asked, so the first field offered is given_name.
        assertEquals(Optional.of("given_name"), PassportWizard.nextField(type, none).map(FieldDefinition::key));
        // A skipped key is passed over like a filled one.
        assertEquals(Optional.of("family_name"), PassportWizard.nextField(type, none, Set.of("given_name")).map(FieldDefinition::key));
        // With given_name filled and family_name skipped nothing is left, and the result is empty.
        assertEquals(Optional.empty(), PassportWizard.nextField(type, Map.of("given_name", new FieldValue.TextValue("Стив")), Set.of("family_name")));
        // Surrounding spaces and letter case are ignored, but a different word is not taken as
        // skip.
        assertTrue(PassportWizard.isSkip(" ПРОПУСТИТЬ "));
        assertFalse(PassportWizard.isSkip("пропуск"));
    }

    @Test
    void fillAsksFieldByFieldInChatUntilDone() throws Exception {
        try (TestServer server = new TestServer(folder, "citizen:\n  bootstrap-mode: self\n")) {
            server.run("join Alex", "join Steve");
            // Alex joins first so he exists later as the spouse; Steve, with an unfinished
            // passport, is told so on joining.
            server.await("Steve", "Паспорт заполнен не до конца");
            server.run("Steve /passport fill");
            server.await("Steve", "Введите «Имя» в чат:");
            // The answers go in field order: the given name, a skip for the family name (left
            // empty in the check below), then a date that cannot be parsed and is asked again.
            server.run("chat Steve Стив", "chat Steve пропустить", "chat Steve вчера");
            server.await("Steve", "Не удалось разобрать дату «вчера»");
            server.run("chat Steve 15.03.1995", "chat Steve Москва", "chat Steve Калнор", "chat Steve Кузнец");
            // The marital status prompt offers its options as suggest-click buttons.
            assertTrue(server.await("Steve", "Введите «Семейное положение»").contains("[Женат]⟨suggest: Женат⟩"));
            // The lower-case answer is stored as the option's own form Женат, and the spouse is
            // stored as Alex's offline UUID.
            server.run("chat Steve женат", "chat Steve Alex");
            server.await("Steve", "Паспорт заполнен.");
            server.run("papi Steve %calnoro_passport_given_name%/%calnoro_passport_family_name%/%calnoro_passport_marital_status%");
            server.await("*", "[papi] Стив//Женат");
            server.run("papi Steve %calnoro_passport_spouse%");
            server.await("*", "[papi] " + org.bukkit.Server.offlineUuid("Alex"));
            // No output line starts with [chat], so none of the answers was printed as a chat
            // line.
            assertTrue(server.server().output().stream().noneMatch(line -> line.startsWith("[chat]")));
        }
    }
}
