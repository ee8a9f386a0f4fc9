/*
 * Stand-in for Paper's Server: the host part of the console server. It loads one plugin from plugin.yml,
 * runs the scheduler's tasks on its main thread at 20 ticks a second, keeps offline-mode players, and
 * prints what each player or the console is sent as "[NAME] plain text", clickable parts followed by
 * their action. Not the real server: there is no world, network or game.
 */
package org.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A concrete class here, whereas Paper's Server is an interface that the running server
 * implements.
 */
public final class Server {

    private static final long TICK_NANOS = 50_000_000L;

    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World(this, "world");
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Object> defaultPermissions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> sent = new ConcurrentHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            send(getName(), plain(message));
        }
    };
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long fastTicks;
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String source = record.getLoggerName() == null ? "" : record.getLoggerName();
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                Throwable failure = record.getThrown();
                Bukkit.getServer().print("[" + source.substring(source.lastIndexOf('.') + 1) + "] " + level
                        + record.getMessage() + (failure == null ? "" : " — " + failure));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        pluginManager.setEnabled("PlaceholderAPI", true);
        mainThread.start();
    }

    /** Loads plugin.yml and its main class from {@code loader} and enables the plugin on the main thread. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, spec) -> defaultPermissions.put(permission, spec.getOrDefault("default", "op")));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new PluginMeta(name, String.valueOf(description.get("version"))),
                new File(new File(folder, "plugins"), name), loader);
        callSync(() -> {
            plugin.onEnable();
            pluginManager.setEnabled(name, true);
            print("[server] " + name + " " + plugin.getPluginMeta().getVersion() + " enabled");
        });
        return plugin;
    }

    /** Disables the plugin and stops the main thread. */
    public void shutdown() {
        if (plugin != null && pluginManager.isPluginEnabled(plugin.getName())) {
            callSync(() -> {
                pluginManager.setEnabled(plugin.getName(), false);
                plugin.onDisable();
            });
        }
        running = false;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            if (fastTicks > 0) {
                fastTicks--;
                continue;
            }
            next = Math.max(next + TICK_NANOS, System.nanoTime() - TICK_NANOS);
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** Runs {@code ticks} ticks at once, without waiting between them (for tests). */
    public void fastForward(long ticks) {
        // Paper's Server has no such call. The main loop runs the next ticks back to back while
        // this caller checks every 50 ms until the count reaches zero.
        fastTicks = ticks;
        while (fastTicks > 0) {
            LockSupport.parkNanos(TICK_NANOS);
        }
    }

    /** Runs the action on the main thread and waits for it; a failure is thrown as a CompletionException. */
    public void callSync(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                action.run();
                done.complete(null);
            } catch (RuntimeException failure) {
                done.completeExceptionally(failure);
            }
        });
        done.join();
    }

    /** Waits until no task has been scheduled or run for {@code quietMillis}. */
    public void settle(long quietMillis) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (scheduler.idleMillis() < quietMillis && System.currentTimeMillis() < deadline) {
            LockSupport.parkNanos(10_000_000L);
        }
    }

    public Player join(String name, UUID uuid) {
        Player player = known.compute(uuid, (id, old) -> old != null && old.getName().equals(name) ? old : new Player(this, name, id));
        online.put(uuid, player);
        print("[server] " + name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void quit(Player player) {
        online.remove(player.getUniqueId());
        print("[server] " + player.getName() + " left");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /** Runs "/label args" for the sender, as a typed command. */
    public void dispatch(CommandSender sender, String line) {
        // Unlike Paper's dispatchCommand, which takes the line without a slash and returns whether
        // a command ran, this drops the first character unchecked and returns nothing. It
        // lower-cases the label to find a command declared in plugin.yml. An unknown label, or one
        // with no executor, is answered with a message to the sender.
        String[] words = line.substring(1).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: /" + words[0]));
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for "/label args" with the cursor at the end. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = known.get(uuid);
        if (player != null) {
            return player;
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getName() {
                return null;
            }
        };
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World getWorld() {
        return world;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public boolean isDefaultPermission(String permission) {
        // Only a plugin.yml default of true counts. A default of op, which Paper grants to
        // operators and which is also the fallback when no default is given, counts as not granted
        // here.
        return Boolean.TRUE.equals(defaultPermissions.get(permission));
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> output() {
        return output;
    }

    /** What the player or CONSOLE named was sent, one entry a line. */
    public List<String> sent(String name) {
        return sent.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>());
    }

    public void send(String name, String text) {
        sent(name).add(text);
        print("[" + name + "] " + text);
    }

    /** Prints an opened inventory: title and size, then each slot that is not blank background. */
    public void show(String name, Inventory inventory) {
        send(name, "inventory «" + (inventory.title() == null ? "" : plain(inventory.title())) + "» " + inventory.getSize());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            String title = meta.displayName() == null ? "" : plain(meta.displayName());
            if (meta.displayName() != null && title.isBlank()) {
                continue;
            }
            String lore = meta.lore().stream().map(Server::plain).collect(Collectors.joining(" | "));
            String owner = meta instanceof SkullMeta skull && skull.getOwningPlayer() != null
                    ? " owner " + skull.getOwningPlayer().getName() : "";
            send(name, "  " + slot + " " + item.getType() + " «" + title + "»" + (lore.isEmpty() ? "" : " " + lore) + owner);
        }
    }

    /** Plain text of a message, each clickable part followed by ⟨action: value⟩. */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder();
        appendPlain(component, text);
        return text.toString();
    }

    private static void appendPlain(Component component, StringBuilder text) {
        if (component instanceof TextComponent part) {
            text.append(part.content());
        } else if (component.children().isEmpty()) {
            text.append(PlainTextComponentSerializer.plainText().serialize(component));
        }
        component.children().forEach(child -> appendPlain(child, text));
        ClickEvent click = component.clickEvent();
        // PlainTextComponentSerializer drops click events. Here each clickable part is followed by
        // its action's first word and value, so a run-command click shows as ⟨run: value⟩.
        if (click != null) {
            text.append('⟨').append(click.action().toString().split("_")[0]).append(": ").append(click.value()).append('⟩');
        }
    }
}
