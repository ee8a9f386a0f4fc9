package dev.calnoro;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.ConsoleServer;

/** The console stand-in server with the plugin from the class path, in a test's temporary folder. */
public final class TestServer implements AutoCloseable {

    private final ConsoleServer console;

    /** {@code config} is written as plugins/Calnoro/config.yml; the jar's defaults fill the rest. */
    public TestServer(Path folder, String config) throws Exception {
        write(folder, "plugins/Calnoro/config.yml", config);
        console = ConsoleServer.start(folder.toFile(), TestServer.class.getClassLoader());
    }

    public TestServer(Path folder) throws Exception {
        this(folder, "");
    }

    public static void write(Path folder, String file, String text) throws IOException {
        Path path = folder.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    public CalnoroPlugin plugin() {
        return (CalnoroPlugin) console.plugin();
    }

    public org.bukkit.Server server() {
        return console.server();
    }

    public void run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
    }

    public List<String> sent(String name) {
        return console.sent(name);
    }

    /** Waits up to ten seconds for a line sent to {@code name} (or printed, for "*") that contains {@code text}. */
    public String await(String name, String text) {
        for (int i = 0; i < 200; i++) {
            List<String> lines = name.equals("*") ? console.server().output() : sent(name);
            for (String line : lines) {
                if (line.contains(text)) {
                    return line;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return fail("«" + text + "» never reached " + name + ": " + (name.equals("*") ? console.server().output() : sent(name)));
    }

    @Override
    public void close() {
        console.stop();
    }
}
