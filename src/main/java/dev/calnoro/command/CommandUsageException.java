package dev.calnoro.command;

/** Ошибка разбора аргументов команды (выводится сообщением, без стек-трейса). */
public final class CommandUsageException extends RuntimeException {

    public CommandUsageException(String message) {
        super(message);
    }
}
