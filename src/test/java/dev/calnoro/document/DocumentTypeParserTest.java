/*
 * Checks that invalid field declarations are refused with DocumentTypeException, whose message
 * names the bad value along with the allowed names or the required type.
 */
package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.Fixtures;

import org.junit.jupiter.api.Test;

class DocumentTypeParserTest {

    private static String error(String field) {
        // Wraps one field's YAML as the only list item, indenting its later lines by four spaces:
        // "key: a\ntype: b" becomes "  - key: a\n    type: b".
        String yaml = "id: permit\nfields:\n  - " + field.replace("\n", "\n    ") + "\n";
        return assertThrows(DocumentTypeException.class, () -> Fixtures.type(yaml)).getMessage();
    }

    @Test
    void unknownTypeUnknownRoleAndRoleOfAnotherTypeAreRefusedWithTheAllowedNames() {
        String unknownType = error("key: height\ntype: length");
        assertTrue(unknownType.contains("length") && unknownType.contains(FieldType.allowedNames()), unknownType);

        String unknownRole = error("key: name\ntype: text\nrole: nickname");
        assertTrue(unknownRole.contains("nickname") && unknownRole.contains(FieldRole.allowedNames()), unknownRole);

        // The birth_date role on a text field is refused, and the message ends with the required
        // type, "date".
        String wrongType = error("key: born\ntype: text\nrole: birth_date");
        assertTrue(wrongType.contains("birth_date") && wrongType.endsWith(": date"), wrongType);
    }
}
