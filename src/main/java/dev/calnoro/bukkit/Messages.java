package dev.calnoro.bukkit;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Сообщения плагина из messages.yml (MiniMessage). Значения подставляются вместо
 * {@code <имя>} в тексте как есть: что может содержать теги, вызывающий пропускает через {@link #escape}.
 */
public final class Messages {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private static volatile FileConfiguration texts;

    private Messages() {
    }

    /** Подключает тексты; вызывается при включении и перезагрузке. */
    public static void load(FileConfiguration messages) {
        texts = messages;
    }

    /** Текст по ключу с подстановками {@code name, value, ...}; нет ключа — сам ключ. */
    public static String text(String key, String... placeholders) {
        String text = texts == null ? null : texts.getString(key);
        if (text == null) {
            return key;
        }
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("<" + placeholders[i] + ">", placeholders[i + 1]);
        }
        return text;
    }

    public static Component parse(String miniMessage) {
        return MINI_MESSAGE.deserialize(miniMessage);
    }

    /** Делает значение безопасным для подстановки в MiniMessage. */
    public static String escape(String value) {
        return MINI_MESSAGE.escapeTags(value);
    }

    public static Component prefixed(Component message) {
        return parse(text("prefix")).append(message);
    }

    public static void divider(CommandSender sender) {
        sender.sendMessage(parse(text("divider")));
    }

    public static void info(CommandSender sender, String key, String... placeholders) {
        send(sender, NamedTextColor.GRAY, key, placeholders);
    }

    public static void success(CommandSender sender, String key, String... placeholders) {
        send(sender, NamedTextColor.GREEN, key, placeholders);
    }

    public static void error(CommandSender sender, String key, String... placeholders) {
        send(sender, NamedTextColor.RED, key, placeholders);
    }

    /** Ошибка готовым текстом (сообщение исключения), без разбора тегов. */
    public static void errorRaw(CommandSender sender, String message) {
        sender.sendMessage(prefixed(Component.text(message, NamedTextColor.RED)));
    }

    /** Строка без префикса. */
    public static void line(CommandSender sender, String key) {
        sender.sendMessage(parse(text(key)));
    }

    /** Строка по центру ширины разделителя. */
    public static void centeredLine(CommandSender sender, String key) {
        Component line = parse(text(key));
        int padding = (plain(parse(text("divider"))).length() - plain(line).length()) / 2;
        sender.sendMessage(Component.text(" ".repeat(Math.max(0, padding))).append(line));
    }

    /** Как {@link #info}, а {@code <id>} в тексте становится id, который копируется щелчком. */
    public static void withCopyableId(CommandSender sender, String key, String id, String... placeholders) {
        String[] all = Arrays.copyOf(placeholders, placeholders.length + 2);
        all[placeholders.length] = "id";
        all[placeholders.length + 1] = "<click:copy_to_clipboard:'" + escape(id) + "'><u>" + escape(id) + "</u></click>";
        info(sender, key, all);
    }

    private static void send(CommandSender sender, NamedTextColor color, String key, String... placeholders) {
        sender.sendMessage(prefixed(parse(text(key, placeholders)).colorIfAbsent(color)));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
