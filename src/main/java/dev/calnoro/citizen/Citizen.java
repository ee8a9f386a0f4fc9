package dev.calnoro.citizen;

import java.time.Instant;
import java.util.UUID;

/**
 * Субъект учёта — гражданин. Хранится в таблице citizen по uuid.
 *
 * @param uuid           идентификатор Bukkit-игрока
 * @param createdAt      когда гражданин появился в реестре
 * @param lastKnownName  последний виденный ник (для отображения/поиска; может устареть)
 */
public record Citizen(UUID uuid, Instant createdAt, String lastKnownName) {}
