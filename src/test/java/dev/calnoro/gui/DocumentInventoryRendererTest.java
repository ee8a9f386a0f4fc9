/*
 * Tests where DocumentInventoryRenderer.render places items in a nine-column inventory. Field
 * slots start at the top left, or below a photo placed in the top-middle slot. Category slots put
 * the first one centred on top and the rest on the rows below, and the inventory grows with the
 * count.
 */
package dev.calnoro.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnoro.document.FieldRole;
import dev.calnoro.document.FieldType;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentInventoryRendererTest {

    @TempDir
    Path folder;

    private Server server;

    @BeforeEach
    void start() {
        server = new Server(folder.toFile());
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    /**
     * Lists every slot not filled with gray glass pane as "slot MATERIAL", in slot order.
     */
    private static List<String> occupied(Inventory inventory) {
        return IntStream.range(0, inventory.getSize())
                .filter(slot -> inventory.getItem(slot).getType() != Material.GRAY_STAINED_GLASS_PANE)
                .mapToObj(slot -> slot + " " + inventory.getItem(slot).getType()).toList();
    }

    private static List<DocumentSlot> categories(int count) {
        // Category slots carry no field type or role, only a BOOK material.
        return IntStream.range(0, count).mapToObj(i -> new DocumentSlot("К" + i, "a: b\nc: d", null, null, null, "BOOK")).toList();
    }

    @Test
    void fieldFormPutsThePhotoTopCentreAndTheFieldsBelowIt() {
        DocumentSlot name = new DocumentSlot("Имя", "Стив", FieldType.TEXT, FieldRole.GIVEN_NAME, null, null);
        DocumentSlot photo = new DocumentSlot("Фото", "x", FieldType.PLAYER_HEAD, FieldRole.PHOTO, UUID.randomUUID(), null);
        // With a photo, the head sits at slot 4 and the fields start at slot 9. Without one, they
        // start at slot 0 and a CLOCK follows.
        assertEquals(List.of("4 PLAYER_HEAD", "9 PAPER", "10 CLOCK"),
                occupied(DocumentInventoryRenderer.render("Паспорт › Стив", List.of(name, photo), Instant.now())));
        assertEquals(List.of("0 PAPER", "1 CLOCK"), occupied(DocumentInventoryRenderer.render("t", List.of(name), Instant.now())));
    }

    @Test
    void categoryFormCentresTheFirstAboveAndTheRestBelowOnOneOrTwoRows() {
        Inventory three = DocumentInventoryRenderer.render("t", categories(3), Instant.now());
        assertEquals(27, three.getSize());
        // With three categories, 27 slots: the first at 4, the other two at 11 and 13 one slot
        // apart, and the CLOCK at 15.
        assertEquals(List.of("4 BOOK", "11 BOOK", "13 BOOK", "15 CLOCK"), occupied(three));
        Inventory eleven = DocumentInventoryRenderer.render("t", categories(11), Instant.now());
        assertEquals(36, eleven.getSize());
        // With eleven categories the inventory grows to 36 slots: the first sits at 4 and the rest
        // at 10–15 and at every second slot from 18 to 26, with the CLOCK among them, twelve slots
        // in all.
        assertEquals(List.of(4, 10, 11, 12, 13, 14, 15, 18, 20, 22, 24, 26),
                occupied(eleven).stream().map(slot -> Integer.parseInt(slot.split(" ")[0])).toList());
    }
}
