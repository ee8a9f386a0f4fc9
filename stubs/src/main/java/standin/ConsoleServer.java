/*
 * Stand-in console server (the host's part, and no more): java -jar <this jar> <plugin jar> in a working
 * folder. It enables the plugin with data folder plugins/<name>/, then takes one line at a time:
 * join NAME, quit NAME, op NAME, perm NAME PERMISSION, NAME /command args, /command args,
 * tab NAME /command args, chat NAME text, click NAME SLOT, inv NAME, tp NAME X Y Z, die NAME,
 * respawn NAME, papi NAME text, wait SECONDS, stop. After each line it waits until the server is quiet.
 * Tests start it in-process with the plugin from the class path.
 */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletionException;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleServer {

    private static final long QUIET_MILLIS = Long.getLong("standin.quiet-ms", 250);

    private final Server server;
    private final JavaPlugin plugin;

    private ConsoleServer(Server server, JavaPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar <stand-in jar> <plugin jar>");
            System.exit(2);
        }
        URL jar = new File(args[0]).toURI().toURL();
        ConsoleServer console = start(new File("."), new URLClassLoader(new URL[] {jar}, ConsoleServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            // one line at a time
        }
        console.stop();
        System.exit(0);
    }

    /** Starts a server in {@code folder} and enables the plugin whose plugin.yml {@code loader} finds. */
    public static ConsoleServer start(File folder, ClassLoader loader) throws Exception {
        Server server = new Server(folder);
        return new ConsoleServer(server, server.load(loader));
    }

    public Server server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** What the player or CONSOLE named was sent. */
    public List<String> sent(String name) {
        return server.sent(name);
    }

    public void stop() {
        server.shutdown();
    }

    /** Runs one console line and waits for the server to go quiet; false on stop. */
    public boolean run(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> {
                    return true;
                }
                case "stop" -> {
                    return false;
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "join" -> server.callSync(() -> server.join(words[1], Server.offlineUuid(words[1])));
                case "quit" -> server.callSync(() -> server.quit(player(words[1])));
                case "op" -> player(words[1]).setOp(true);
                case "perm" -> player(words[1]).grant(words[2]);
                case "tab" -> server.callSync(() -> server.print("[tab] "
                        + String.join(", ", server.tabComplete(player(words[1]), words[2]))));
                case "chat" -> chat(player(words[1]), words[2]);
                case "click" -> server.callSync(() -> {
                    Player player = player(words[1]);
                    server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                            player.getInventory().getItem(Integer.parseInt(words[2].trim())), EquipmentSlot.HAND));
                });
                case "inv" -> server.callSync(() -> server.show(words[1], player(words[1]).getInventory()));
                case "tp" -> {
                    String[] xyz = words[2].trim().split(" +");
                    player(words[1]).teleport(new Location(server.getWorld(), Double.parseDouble(xyz[0]),
                            Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
                }
                case "die" -> server.callSync(() -> {
                    Player player = player(words[1]);
                    server.getPluginManager().callEvent(new PlayerDeathEvent(player));
                    player.getInventory().clear();
                    server.print("[server] " + player.getName() + " died");
                });
                case "respawn" -> server.callSync(() -> server.getPluginManager().callEvent(new PlayerRespawnEvent(player(words[1]))));
                case "papi" -> server.callSync(() -> server.print("[papi] "
                        + PlaceholderAPI.setPlaceholders(player(words[1]), words[2])));
                default -> {
                    if (line.startsWith("/")) {
                        server.callSync(() -> server.dispatch(server.getConsoleSender(), line.strip()));
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        String command = line.stripLeading().split(" ", 2)[1].strip();
                        server.callSync(() -> server.dispatch(player(words[0]), command));
                    } else {
                        server.print("[server] unknown line: " + line);
                    }
                }
            }
        } catch (RuntimeException | InterruptedException e) {
            server.print("[server] " + (e instanceof CompletionException ? e.getCause() : e));
        }
        server.settle(QUIET_MILLIS);
        return true;
    }

    /** Chat is fired off the main thread, as in Paper, and broadcast unless a listener cancels it. */
    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            server.print("[chat] <" + player.getName() + "> " + text);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
