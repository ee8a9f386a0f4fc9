package dev.calnoro.citizen;

import java.util.Locale;
import java.util.logging.Logger;

/** Как гражданин получает первый документ. */
public enum BootstrapMode {
    /** Документ выдаётся автоматически при первом входе. */
    AUTO,
    /** Гражданин оформляет первый документ сам. */
    SELF;

    /** Парсит значение из config.yml; неизвестное/пустое → AUTO. */
    public static BootstrapMode parse(String raw, Logger logger) {
        if (raw == null) return AUTO;
        try {
            return BootstrapMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logger.warning("Неизвестный citizen.bootstrap-mode «" + raw + "» — используется auto. "
                    + "(request — premium-функция, здесь не поддержана.)");
            return AUTO;
        }
    }
}
