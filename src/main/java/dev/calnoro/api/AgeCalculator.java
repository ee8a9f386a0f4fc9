package dev.calnoro.api;

import java.time.LocalDate;
import java.time.Period;

/**
 * Вычисление возраста.
 */
public final class AgeCalculator {

    private AgeCalculator() {}

    /** Полных лет на дату {@code asOf} для родившихся {@code birthDate}. */
    public static int age(LocalDate birthDate, LocalDate asOf) {
        return Period.between(birthDate, asOf).getYears();
    }
}
