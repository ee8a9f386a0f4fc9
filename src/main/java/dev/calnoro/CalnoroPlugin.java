/*
 * Wires the plugin together on enable in a fixed order. Config and messages load first, then the
 * document type registry: built-in types, then YAML files from the types folder. Next come the
 * SQLite store, its schema migrations and a one-off legacy passport import, and only after that
 * the listeners, commands, expiration timer and public API that use those objects. Migration and
 * import block on join, so nothing registered later starts against an unmigrated database. The
 * fields are shared state that other classes reach through the getters; onDisable cancels the
 * timer before closing the executor and the storage.
 */
package dev.calnoro;

import dev.calnoro.api.CalnoroAPI;
import dev.calnoro.bukkit.Messages;
import dev.calnoro.citizen.BootstrapListener;
import dev.calnoro.citizen.BootstrapMode;
import dev.calnoro.citizen.CitizenBootstrap;
import dev.calnoro.citizen.CitizenRepository;
import dev.calnoro.citizen.DeathListener;
import dev.calnoro.command.CalnoroCommand;
import dev.calnoro.command.DocCommand;
import dev.calnoro.command.PassportCommand;
import dev.calnoro.command.RegistryCommand;
import dev.calnoro.document.DocumentRepository;
import dev.calnoro.document.DocumentTypeException;
import dev.calnoro.document.DocumentTypeParser;
import dev.calnoro.document.DocumentTypeRegistry;
import dev.calnoro.document.FieldValueCodec;
import dev.calnoro.document.ImportResult;
import dev.calnoro.document.LegacyPassportImport;
import dev.calnoro.document.PlayerDocumentCache;
import dev.calnoro.inspect.InspectListener;
import dev.calnoro.item.DocumentItemInteractListener;
import dev.calnoro.placeholder.CalnoroPlaceholderExpansion;
import dev.calnoro.registry.NoopRegistryWriter;
import dev.calnoro.registry.RegistryWriter;
import dev.calnoro.storage.CoreSchema;
import dev.calnoro.storage.SqliteStorage;
import dev.calnoro.storage.Storage;
import dev.calnoro.storage.StorageExecutor;
import dev.calnoro.task.ExpirationTask;
import dev.calnoro.update.UpdateChecker;
import dev.calnoro.wizard.PassportWizardListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Точка входа: собирает реестр типов, хранилище, слушатели, команды и фоновые задачи. */
public final class CalnoroPlugin extends JavaPlugin {

    /** Период фоновой задачи истечения сроков: 60 секунд. */
    private static final long EXPIRATION_PERIOD_TICKS = 60 * 20L;

    /**
     * Every field is assigned inside onEnable and stays null until that point, or for good if
     * enabling throws before reaching it, which is why onDisable null-checks the three objects it
     * shuts down.
     */
    private DocumentTypeRegistry documentTypes;
    private Storage storage;
    private StorageExecutor executor;
    private DocumentRepository documentRepository;
    private PlayerDocumentCache documents;
    private RegistryWriter registry;
    private InspectListener inspect;
    /**
     * Created only in SELF bootstrap mode; the join callback built further down reads this field
     * each time it runs, so in any other mode the hint is simply skipped.
     */
    private PassportWizardListener wizardListener;
    private ExpirationTask expirationTask;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so the getConfig calls below
        // see the user's values backed by the jar defaults.
        saveDefaultConfig();
        // Messages are loaded before any listener or command that sends them is registered.
        reloadMessages();

        DocumentTypeParser parser = new DocumentTypeParser();
        documentTypes = new DocumentTypeRegistry(parser);
        // Built-in types receive the disabled passport field names and the language code, which
        // falls back to "ru_RU" when unset; Set.copyOf folds repeated names into one entry.
        documentTypes.loadBuiltIn(Set.copyOf(getConfig().getStringList("passport.disabled-fields")),
                getConfig().getString("language", "ru_RU"));
        // Custom type files are parsed only after the built-ins are already in the registry.
        loadTypeFiles(parser);

        // The data folder must exist before SQLite opens its database file inside it; the boolean
        // result is ignored because the folder may already exist.
        getDataFolder().mkdirs();
        storage = new SqliteStorage(new File(getDataFolder(), "calnoro.db"));
        executor = new StorageExecutor(storage);
        // join blocks the server thread until the storage thread finishes; a failed migration
        // surfaces here as a CompletionException and stops enabling.
        int applied = executor.migrate(CoreSchema.migrations()).join();
        if (applied > 0) {
            getLogger().info("Применено миграций схемы: " + applied);
        }
        FieldValueCodec codec = new FieldValueCodec();
        documentRepository = new DocumentRepository(executor, codec, documentTypes);
        CitizenRepository citizens = new CitizenRepository(executor);
        documents = new PlayerDocumentCache();
        // A single no-op writer instance is shared: BootstrapListener receives it here, and other
        // code gets the same object through registry().
        registry = new NoopRegistryWriter();
        // The legacy import runs only when some type is flagged as identity, blocks until done,
        // and is logged only if it actually performed work.
        documentTypes.identityType().ifPresent(passport -> {
            ImportResult result = new LegacyPassportImport(executor, documentRepository, codec).runIfNeeded(passport).join();
            if (result.performed()) {
                getLogger().info("Импорт старых паспортов: " + result);
            }
        });

        PluginManager plugins = getServer().getPluginManager();
        // The mode string is parsed with the plugin logger available for reporting; only SELF mode
        // creates and registers the passport wizard.
        if (BootstrapMode.parse(getConfig().getString("citizen.bootstrap-mode"), getLogger()) == BootstrapMode.SELF) {
            wizardListener = new PassportWizardListener(this);
            plugins.registerEvents(wizardListener, this);
        }
        inspect = new InspectListener(this, Duration.ofSeconds(getConfig().getLong("inspect.timeout-seconds", 30)));
        plugins.registerEvents(new BootstrapListener(this, citizens, new CitizenBootstrap(documentTypes, documentRepository),
                documentTypes, documentRepository, documents, registry, uuid -> {
                    if (wizardListener != null) {
                        wizardListener.hintIfIncomplete(uuid);
                    }
                }), this);
        plugins.registerEvents(new DeathListener(this), this);
        plugins.registerEvents(new DocumentItemInteractListener(this), this);
        // Each handler object serves as both executor and tab completer for its command.
        setHandler("passport", new PassportCommand(this));
        setHandler("doc", new DocCommand(this));
        setHandler("registry", new RegistryCommand(this));
        setHandler("calnoro", new CalnoroCommand(this));

        expirationTask = new ExpirationTask(this);
        // First run after one period, then every period: 60 × 20 = 1200 ticks, which is 60 seconds
        // at 20 ticks per second.
        expirationTask.runTaskTimer(this, EXPIRATION_PERIOD_TICKS, EXPIRATION_PERIOD_TICKS);
        // The public API is installed only once the registry and repository are ready.
        CalnoroAPI.install(documentTypes, documentRepository);
        // The placeholder expansion is registered only if that plugin is already enabled at this
        // point.
        if (plugins.isPluginEnabled("PlaceholderAPI")) {
            new CalnoroPlaceholderExpansion(this).register();
        }
        updateChecker = new UpdateChecker("calnoro", getConfig().getString("update.api-url", "https://api.modrinth.com"));
    }

    @Override
    public void onDisable() {
        // Each close step is guarded because enabling may have failed before the object was
        // created.
        if (expirationTask != null) {
            expirationTask.cancel();
        }
        if (executor != null) {
            executor.close();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /** Свои типы документов: каждый *.yml из plugins/Calnoro/types/. Неверный файл пропускается с предупреждением. */
    private void loadTypeFiles(DocumentTypeParser parser) {
        // listFiles returns null when the types folder is missing or unreadable. The suffix test
        // is case-sensitive, so "x.YML" is skipped.
        File[] files = new File(getDataFolder(), "types").listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        // Sorting by path makes registration order the same on every start, for example a.yml
        // before b.yml.
        Arrays.sort(files);
        for (File file : files) {
            // Each file gets its own try block, so one broken file is logged and the loop moves
            // on; the stream is closed in every case.
            try (InputStream in = new FileInputStream(file)) {
                documentTypes.register(parser.parse(in));
            } catch (IOException | DocumentTypeException e) {
                getLogger().warning("Тип документа из " + file.getName() + " не загружен: " + e.getMessage());
            }
        }
    }

    /**
     * The intersection bound makes the compiler require a handler that implements both interfaces.
     */
    private <T extends CommandExecutor & TabCompleter> void setHandler(String name, T handler) {
        PluginCommand command = getCommand(name);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    /** Перечитывает messages.yml из папки плагина; недостающие ключи берутся из встроенного. */
    public void reloadMessages() {
        File file = new File(getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Copies the bundled file only on first run; false keeps an existing file untouched.
            saveResource("messages.yml", false);
        }
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file);
        messages.setDefaults(YamlConfiguration.loadConfiguration(
                new InputStreamReader(getResource("messages.yml"), StandardCharsets.UTF_8)));
        // Messages holds the configuration statically, so every later send uses the newly loaded
        // texts.
        Messages.load(messages);
    }

    /** Спрашивает последнюю версию и отвечает отправителю: есть новее, актуальна или проверить не удалось. */
    public void checkForUpdate(CommandSender sender) {
        String current = getPluginMeta().getVersion();
        // The version future may complete off the server thread, so the reply to the sender is
        // scheduled back onto it.
        updateChecker.latestVersion().thenAccept(latest -> getServer().getScheduler().runTask(this, () -> {
            Messages.divider(sender);
            // An empty result means the lookup failed. Versions are compared as exact strings, so
            // "1.0.0" against a remote "1.0.1" reports an update, and so would any other mismatch.
            if (latest.isEmpty()) {
                Messages.error(sender, "update.failed");
            } else if (latest.get().equals(current)) {
                Messages.success(sender, "update.up-to-date", "version", current);
            } else {
                Messages.info(sender, "update.available", "latest", latest.get(), "current", current);
            }
            Messages.divider(sender);
        }));
    }

    /**
     * Getters return the shared instances built in onEnable; before that each returns null.
     */
    public DocumentTypeRegistry documentTypes() {
        return documentTypes;
    }

    public DocumentRepository documentRepository() {
        return documentRepository;
    }

    public PlayerDocumentCache documents() {
        return documents;
    }

    public RegistryWriter registry() {
        return registry;
    }

    public Storage storage() {
        return storage;
    }

    public InspectListener inspect() {
        return inspect;
    }

    /** Мастер заполнения паспорта; null в режиме auto. */
    public PassportWizardListener wizardListener() {
        return wizardListener;
    }
}
