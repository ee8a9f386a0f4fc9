package dev.calnoro.inspect;

/** Правила проверки документов, без Bukkit. */
public final class InspectService {

    private InspectService() {
    }

    /** Находится ли смещение (dx, dy, dz) не дальше {@code radius} — границу радиус включает. */
    public static boolean withinRadius(double dx, double dy, double dz, double radius) {
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
