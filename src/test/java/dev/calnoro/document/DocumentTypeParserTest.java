package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DocumentTypeParserTest {

    private static String error(String field) {
        String yaml = "id: permit\nfields:\n  - " + field.replace("\n", "\n    ") + "\n";
        return assertThrows(DocumentTypeException.class, () -> new DocumentTypeParser()
                .parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)))).getMessage();
    }

    @Test
    void unknownTypeUnknownRoleAndRoleOfAnotherTypeAreRefusedWithTheAllowedNames() {
        String unknownType = error("key: height\ntype: length");
        assertTrue(unknownType.contains("length") && unknownType.contains(FieldType.allowedNames()), unknownType);

        String unknownRole = error("key: name\ntype: text\nrole: nickname");
        assertTrue(unknownRole.contains("nickname") && unknownRole.contains(FieldRole.allowedNames()), unknownRole);

        String wrongType = error("key: born\ntype: text\nrole: birth_date");
        assertTrue(wrongType.contains("birth_date") && wrongType.endsWith(": date"), wrongType);
    }
}
