package dev.calnoro.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allocates the next sequential document number for a type, reserving the value on the
 * caller's connection and formatting it with the type's numbering template.
 *
 * <p>Template grammar: {@code {seq}} is the bare value, {@code {seq:N}} zero-pads to width N, and
 * a template without any placeholder gets the value appended.
 */
final class NumberGenerator {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{seq(?::(\\d+))?}");

    /** Reserves the next value for {@code type} and returns its formatted number. */
    String next(Connection connection, DocumentType type) throws SQLException {
        long value = reserve(connection, type.id());
        return format(type.numbering(), value);
    }

    private long reserve(Connection connection, String typeId) throws SQLException {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT next_value FROM document_sequence WHERE type = ?")) {
            select.setString(1, typeId);
            try (ResultSet rs = select.executeQuery()) {
                if (rs.next()) {
                    long current = rs.getLong(1);
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE document_sequence SET next_value = ? WHERE type = ?")) {
                        update.setLong(1, current + 1);
                        update.setString(2, typeId);
                        update.executeUpdate();
                    }
                    return current;
                }
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO document_sequence (type, next_value) VALUES (?, 2)")) {
            insert.setString(1, typeId);
            insert.executeUpdate();
        }
        return 1;
    }

    private String format(String template, long value) {
        if (template == null || template.isBlank()) {
            return Long.toString(value);
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        boolean replaced = false;
        while (matcher.find()) {
            String padding = matcher.group(1);
            String number = padding == null
                    ? Long.toString(value)
                    : String.format("%0" + Integer.parseInt(padding) + "d", value);
            matcher.appendReplacement(result, Matcher.quoteReplacement(number));
            replaced = true;
        }
        matcher.appendTail(result);
        return replaced ? result.toString() : template + value;
    }
}
