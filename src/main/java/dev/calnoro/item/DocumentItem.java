/*
 * Static helpers that turn a stored document into a tagged item stack and read that tag back. give
 * builds the item through create, and hasItem scans an inventory through documentId. The id stored
 * under the plugin-namespaced key is the only link from item to document. Writing and reading
 * therefore use the same key name.
 */
package dev.calnoro.item;

import dev.calnoro.bukkit.Messages;
import dev.calnoro.document.Document;
import dev.calnoro.document.DocumentType;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Builds physical document items: material from the type's icon, title from the type's
 * name, lore with number, issued date, status and a hint, and a persistent container tag
 * carrying the document id.
 */
public final class DocumentItem {

    /** PDC key name under the plugin's namespace. */
    public static final String KEY_NAME = "document_id";

    /**
     * Two-digit day and month separated by dots, then the year.
     */
    private static final DateTimeFormatter ISSUED_FORMAT =
            DateTimeFormatter.ofPattern("dd.MM.uuuu");

    private DocumentItem() {
    }

    public static ItemStack create(Plugin plugin, DocumentType type, Document document) {
        Material material = parseMaterial(type.icon());
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // The type name may use legacy ampersand colour codes, e.g. "&a" makes the title green.
        meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(type.name()));

        // The issue instant is shown in the server's default time zone, so an instant near
        // midnight can show a different day on servers in other zones.
        String issued = ISSUED_FORMAT.format(document.issuedAt().atZone(ZoneId.systemDefault()));
        meta.lore(List.of(
                Messages.parse(Messages.text("item.lore-number", "number", document.number())),
                Messages.parse(Messages.text("item.lore-issued", "date", issued)),
                Messages.parse(Messages.text("item.lore-status", "status",
                        String.valueOf(document.status()))),
                Messages.parse(Messages.text("item.lore-hint"))));

        // Custom model data is applied only when the type defines it; otherwise the meta keeps its
        // default.
        if (type.modelData() != null) {
            meta.setCustomModelData(type.modelData());
        }
        // Adds every item flag, which hides all optional tooltip sections such as enchantments and
        // attributes.
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, KEY_NAME), PersistentDataType.STRING, document.id());
        item.setItemMeta(meta);
        return item;
    }

    /** Gives the document item to the player, dropping at their feet if the inventory is full. */
    public static void give(Plugin plugin, Player player, DocumentType type, Document document) {
        ItemStack item = create(plugin, type, document);
        // addItem returns the stacks that did not fit. That map is empty when everything fit, so
        // nothing is dropped then.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        leftover.values().forEach(dropped ->
                player.getWorld().dropItem(player.getLocation(), dropped));
    }

    /** The document id tagged on the item, when it is a plugin document item. */
    public static Optional<String> documentId(Plugin plugin, ItemStack item) {
        // Empty or null slots and items without meta cannot carry the tag.
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }
        String id = item.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, KEY_NAME), PersistentDataType.STRING);
        // An item with meta but without the key yields an empty result.
        return Optional.ofNullable(id);
    }

    /** Whether the inventory holds the physical item for the given document id. */
    public static boolean hasItem(Plugin plugin, Inventory inventory, String documentId) {
        // getContents includes empty slots; documentId handles those.
        for (ItemStack item : inventory.getContents()) {
            if (documentId(plugin, item).filter(documentId::equals).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Icons are matched by trimmed, upper-cased name, e.g. " oak_sign " becomes OAK_SIGN. A blank
     * or unknown name falls back to PAPER instead of failing.
     */
    private static Material parseMaterial(String icon) {
        if (icon == null || icon.isBlank()) {
            return Material.PAPER;
        }
        try {
            return Material.valueOf(icon.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return Material.PAPER;
        }
    }
}
