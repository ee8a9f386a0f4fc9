package dev.calnoro.gui;

import dev.calnoro.bukkit.Messages;
import dev.calnoro.document.FieldRole;
import dev.calnoro.document.FieldType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Turns a list of {@link DocumentSlot document slots} into a chest inventory — the physical face of a
 * document. It does not decide what is shown; {@link DocumentView} already did.
 */
public final class DocumentInventoryRenderer {

    /** Centre slot of the first row, where the photo slot goes. */
    private static final int PHOTO_SLOT = 4;

    /** Date format for the synthetic issuance-date tile. */
    private static final DateTimeFormatter ISSUED_AT_FORMAT = DateTimeFormatter.ofPattern("dd.MM.uuuu");

    /** Default icon by field type — used when a slot names no {@code icon}. */
    private static final Map<FieldType, Material> DEFAULT_ICONS = Map.of(
            FieldType.TEXT, Material.PAPER,
            FieldType.NUMBER, Material.PAPER,
            FieldType.DATE, Material.CLOCK,
            FieldType.ENUM, Material.BOOK,
            FieldType.BOOLEAN, Material.LEVER);

    private DocumentInventoryRenderer() {}

    /** The inventory title: {@code Тип › Имя владельца}. */
    public static String title(String typeName, String ownerName) {
        return typeName + " › " + ownerName;
    }

    /** Renders a document view, in category or field form depending on the slots. */
    public static Inventory render(String title, List<DocumentSlot> slots, Instant issuedAt) {
        // a category slot carries no FieldType; field slots always do
        boolean categoryMode = !slots.isEmpty() && slots.stream().allMatch(slot -> slot.type() == null);
        return categoryMode ? renderCategories(title, slots, issuedAt) : renderFields(title, slots, issuedAt);
    }

    /** The synthetic issuance-date tile the renderer appends after the other slots, formatted as dd.MM.uuuu. */
    private static DocumentSlot issuedAtTile(Instant issuedAt) {
        String date = ISSUED_AT_FORMAT.format(issuedAt.atZone(ZoneId.systemDefault()));
        return new DocumentSlot(Messages.text("doc.issued-at-label"), date, FieldType.DATE, null, null, null);
    }

    // ── category form factor ─────────────────────────────────────────────────────────

    /** Category form factor: the first category centred on the top row; the remaining slots below — centred on
        one row when there are at most nine, split over two rows otherwise (36-slot inventory). */
    private static Inventory renderCategories(String title, List<DocumentSlot> categories, Instant issuedAt) {
        DocumentSlot first = categories.get(0);
        // the issuance-date tile follows the remaining categories
        List<DocumentSlot> rest = new ArrayList<>(categories.subList(1, categories.size()));
        rest.add(issuedAtTile(issuedAt));
        int size = rest.size() <= 9 ? 27 : 36;
        var holder = new DocumentViewHolder();
        Inventory inv = Bukkit.createInventory(holder, size,
                LegacyComponentSerializer.legacyAmpersand().deserialize(title));
        holder.setInventory(inv);
        fillBackground(inv);

        inv.setItem(centeredRow(0, 1)[0], buildItem(first));
        if (rest.size() <= 9) {
            int[] slots = centeredRow(1, rest.size());
            for (int i = 0; i < rest.size(); i++) {
                inv.setItem(slots[i], buildItem(rest.get(i)));
            }
        } else {
            int firstHalf = (rest.size() + 1) / 2;
            int[] row1 = centeredRow(1, firstHalf);
            int[] row2 = centeredRow(2, rest.size() - firstHalf);
            for (int i = 0; i < firstHalf; i++) {
                inv.setItem(row1[i], buildItem(rest.get(i)));
            }
            for (int i = 0; i < row2.length; i++) {
                inv.setItem(row2[i], buildItem(rest.get(firstHalf + i)));
            }
        }
        return inv;
    }

    /**
     * Slot indices of {@code count} items centred on {@code row} (of a 9-wide chest): one empty column between
     * items when the row is short enough, adjacent columns otherwise.
     */
    private static int[] centeredRow(int row, int count) {
        if (count == 0) {
            return new int[0];
        }
        int spacing = (count * 2 - 1) <= 9 ? 2 : 1;
        int width = (count - 1) * spacing + 1;
        int startColumn = (9 - width) / 2;
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = row * 9 + startColumn + i * spacing;
        }
        return slots;
    }

    // ── field form factor ────────────────────────────────────────────────────────────

    /** Field form factor: the photo slot on the top row centre, fields below it. */
    private static Inventory renderFields(String title, List<DocumentSlot> slots, Instant issuedAt) {
        DocumentSlot photo = slots.stream().filter(slot -> slot.role() == FieldRole.PHOTO).findFirst().orElse(null);
        // the issuance-date tile follows the fields
        List<DocumentSlot> rest = new ArrayList<>(
                photo == null ? slots : slots.stream().filter(slot -> slot != photo).toList());
        rest.add(issuedAtTile(issuedAt));
        int rows = photo == null ? Math.max(1, (rest.size() + 8) / 9) : 1 + (rest.size() + 8) / 9;
        int size = Math.min(54, rows * 9);
        var holder = new DocumentViewHolder();
        Inventory inv = Bukkit.createInventory(holder, size,
                LegacyComponentSerializer.legacyAmpersand().deserialize(title));
        holder.setInventory(inv);
        fillBackground(inv);

        if (photo != null) {
            inv.setItem(PHOTO_SLOT, buildItem(photo));
        }
        int firstFieldSlot = photo == null ? 0 : 9;
        for (int i = 0; i < rest.size() && firstFieldSlot + i < inv.getSize(); i++) {
            inv.setItem(firstFieldSlot + i, buildItem(rest.get(i)));
        }
        return inv;
    }

    private static void fillBackground(Inventory inv) {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.displayName(Component.text(" "));
        pane.setItemMeta(meta);
        for (int slot = 0; slot < inv.getSize(); slot++) {
            inv.setItem(slot, pane);
        }
    }

    private static ItemStack buildItem(DocumentSlot slot) {
        if (slot.headOwner() != null) {
            return buildHead(slot);
        }
        ItemStack item = new ItemStack(resolveIcon(slot));
        ItemMeta meta = item.getItemMeta();
        meta.displayName(styledName(slot.label()));
        meta.lore(loreLines(slot.displayValue()));
        hideVanillaTooltip(meta);
        item.setItemMeta(meta);
        return item;
    }

    /** Slots carry plugin-rendered name + lore inside a real GUI, so the vanilla tooltip (poison, enchants, ...) is noise. */
    private static void hideVanillaTooltip(ItemMeta meta) {
        meta.addItemFlags(ItemFlag.values());
    }

    private static Component styledName(String label) {
        return Component.text(label, NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false);
    }

    private static Component styledLoreLine(String line) {
        return Component.text(line, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }

    private static List<Component> loreLines(String displayValue) {
        return Arrays.stream(displayValue.split("\n")).map(DocumentInventoryRenderer::styledLoreLine).toList();
    }

    private static ItemStack buildHead(DocumentSlot slot) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(styledName(slot.label()));
        if (meta instanceof SkullMeta skull) {
            var owner = Bukkit.getOfflinePlayer(slot.headOwner());
            skull.setOwningPlayer(owner);
            skull.lore(headLore(slot, owner));
        }
        hideVanillaTooltip(meta);
        item.setItemMeta(meta);
        return item;
    }

    /** A head hosting several lines (a category block) carries them all as lore; a single-line head shows the
        player's name when it is known. */
    private static List<Component> headLore(DocumentSlot slot, OfflinePlayer owner) {
        String[] lines = slot.displayValue().split("\n");
        if (lines.length > 1) {
            return Arrays.stream(lines).map(DocumentInventoryRenderer::styledLoreLine).toList();
        }
        // single value is a UUID string — show the player's name instead of the raw id when available
        String caption = owner.getName() != null ? owner.getName() : slot.displayValue();
        return List.of(styledLoreLine(caption));
    }

    private static Material resolveIcon(DocumentSlot slot) {
        if (slot.icon() != null && !slot.icon().isBlank()) {
            try {
                return Material.valueOf(slot.icon().trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // unknown material — fall back to the type default
            }
        }
        return slot.type() == null
                ? Material.PAPER
                : DEFAULT_ICONS.getOrDefault(slot.type(), Material.PAPER);
    }
}
