package dev.calnoro.bukkit;

import dev.calnoro.document.FieldDefinition;
import dev.calnoro.document.FieldType;
import dev.calnoro.document.FieldValueException;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Ввод поля, содержащего игрока (citizen-ref/player-head — оба хранят uuid),
 * по НИКУ: имя переводится в uuid по онлайн-игрокам и по базе игроков сервера.
 * UUID-вид остаётся как есть.
 */
public final class PlayerReferenceResolver {

    private PlayerReferenceResolver() {}

    /** Поля-кандидаты на замену ника на uuid; остальной ввод — без изменений. */
    public static String resolve(FieldDefinition field, String raw) {
        if (field.type() != FieldType.CITIZEN_REF && field.type() != FieldType.PLAYER_HEAD) return raw;
        try {
            UUID.fromString(raw);
            return raw; // уже uuid
        } catch (IllegalArgumentException notUuid) {
            UUID uuid = byName(raw);
            if (uuid == null) {
                throw new FieldValueException("Игрок «" + raw + "» не найден на этом сервере. "
                        + "Укажите ник игрока, который хотя бы раз заходил, или его UUID.");
            }
            return uuid.toString();
        }
    }

    private static UUID byName(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(offline.getName())) return offline.getUniqueId();
        }
        return null;
    }
}
