/*
 * Tests DocumentTypeRegistry: the built-in passport's language choice, removal of disabled fields,
 * and the rule of a single identity type.
 */
package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.Fixtures;

import java.util.Set;

import org.junit.jupiter.api.Test;

class DocumentTypeRegistryTest {

    /**
     * Builds a fresh registry for each call, loads the built-in types with the given disabled
     * fields and language, and returns the identity type.
     */
    private static DocumentType passport(String language, Set<String> disabled) {
        DocumentTypeRegistry registry = new DocumentTypeRegistry(new DocumentTypeParser());
        registry.loadBuiltIn(disabled, language);
        return registry.identityType().orElseThrow();
    }

    @Test
    void onlyEnUsTakesTheEnglishPassport() {
        assertEquals("Passport", passport("en_US", Set.of()).name());
        // en_GB still gets the Russian passport; only the exact string "en_US" selects English.
        assertEquals("Паспорт", passport("en_GB", Set.of()).name());
    }

    @Test
    void disabledFieldsGoButNeverTheGivenName() {
        // Disabling given_name is ignored, and an unknown field name is ignored without error.
        DocumentType type = passport("ru_RU", Set.of("birth_place", "given_name", "no_such_field"));
        assertTrue(type.field("given_name").isPresent());
        assertFalse(type.field("birth_place").isPresent());
        // Eight fields remain after birth_place is removed.
        assertEquals(8, type.fields().size());
    }

    @Test
    void aSecondIdentityTypeIsRefusedButTheSameIdIsReplaced() {
        DocumentTypeRegistry registry = new DocumentTypeRegistry(new DocumentTypeParser());
        registry.loadBuiltIn();
        // A second identity type with another id is refused, while re-registering the id passport
        // replaces the loaded one.
        assertThrows(DocumentTypeException.class, () -> registry.register(Fixtures.type("id: idcard\nidentity: true")));
        registry.register(Fixtures.type("id: passport\nname: Новый\nidentity: true"));
        assertEquals("Новый", registry.identityType().orElseThrow().name());
    }
}
