/*
 * Tests FieldValueCodec on a type with one field of each kind. It covers parsing user input into
 * FieldValue, rejecting bad input, a JSON round trip, and index entries for the searchable fields.
 */
package dev.calnoro.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.Fixtures;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FieldValueCodecTest {

    private static final DocumentType TYPE = Fixtures.type("""
            id: card
            fields:
              - {key: name, type: text, searchable: true}
              - {key: height, type: number, searchable: true}
              - {key: born, type: date, searchable: true}
              - {key: status, type: enum, values: [Женат, Холост]}
              - {key: veteran, type: boolean}
              - {key: photo, type: player_head}
              - {key: spouse, type: citizen_ref}
            """);
    private static final UUID STEVE = UUID.randomUUID();

    private final FieldValueCodec codec = new FieldValueCodec();

    private FieldValue parse(String key, String raw) {
        return codec.parse(TYPE.field(key).orElseThrow(), raw);
    }

    private String error(String key, String raw) {
        return assertThrows(FieldValueException.class, () -> parse(key, raw)).getMessage();
    }

    @Test
    void eachTypeParsesItsInputAndRefusesBadInput() {
        // Text is trimmed.
        assertEquals(new FieldValue.TextValue("Стив"), parse("name", "  Стив "));
        assertEquals(new FieldValue.NumberValue(1.85), parse("height", "1.85"));
        // Dates are accepted both as dd.MM.yyyy and as ISO yyyy-MM-dd.
        assertEquals(new FieldValue.DateValue(LocalDate.of(1995, 3, 15)), parse("born", "15.03.1995"));
        assertEquals(parse("born", "15.03.1995"), parse("born", "1995-03-15"));
        // Enum input ignores case but is stored in the declared spelling, "Женат".
        assertEquals(new FieldValue.TextValue("Женат"), parse("status", "жЕНАТ"));
        // Booleans accept "Да", "no" and, further below, "1".
        assertEquals(new FieldValue.BooleanValue(true), parse("veteran", "Да"));
        assertEquals(new FieldValue.BooleanValue(false), parse("veteran", "no"));
        assertEquals(new FieldValue.PlayerHeadValue(STEVE), parse("photo", STEVE.toString()));
        assertEquals(new FieldValue.CitizenRefValue(STEVE), parse("spouse", STEVE.toString()));

        error("name", "   ");
        error("height", "высокий");
        // 31 February is refused because it is not a real date.
        error("born", "31.02.1995");
        // The error ends with the allowed values joined by ", ".
        assertTrue(error("status", "Разведён").endsWith("Допустимые: Женат, Холост"));
        error("veteran", "может быть");
        // citizen_ref takes a UUID string, not a player name.
        error("spouse", "Steve");
    }

    @Test
    void valuesSurviveJsonAndSearchableOnesAreIndexed() {
        Map<String, FieldValue> values = Map.of(
                "name", parse("name", "Стив Иванов"), "height", parse("height", "2"), "born", parse("born", "1995-03-15"),
                "status", parse("status", "холост"), "veteran", parse("veteran", "1"), "photo", parse("photo", STEVE.toString()),
                "spouse", parse("spouse", STEVE.toString()));
        assertEquals(values, codec.fromJson(TYPE, codec.toJson(TYPE, values)));
        // Unknown keys and null values are dropped when reading JSON.
        assertEquals(Map.of("name", new FieldValue.TextValue("x")), codec.fromJson(TYPE, "{\"name\":\"x\",\"other\":1,\"born\":null}"));
        // JSON that is not an object is refused, as is an unparsable value inside one.
        assertThrows(FieldValueException.class, () -> codec.fromJson(TYPE, "[1]"));
        assertThrows(FieldValueException.class, () -> codec.fromJson(TYPE, "{\"born\":\"вчера\"}"));

        // Only the searchable fields are indexed, in declaration order. Each entry holds the raw
        // text, its lower-case form and a number: null for text, the value itself for numbers, and
        // the epoch day for dates.
        assertEquals(List.of(
                new IndexEntry("name", "Стив Иванов", "стив иванов", null),
                new IndexEntry("height", "2", "2", 2.0),
                new IndexEntry("born", "1995-03-15", "1995-03-15", (double) LocalDate.of(1995, 3, 15).toEpochDay())),
                codec.indexEntries(TYPE, values));
    }
}
