/*
 * Checks right-clicking a document item whose type requires calnoro.weapon. The type file is
 * written before the server is built, a weapon document with a kind value is issued to Steve, and
 * the same item is put in slot 1 for Alex and Bob. The owner and Bob, who holds the permission,
 * see the field value. Alex lacks the permission and is sent the document's inventory, but no line
 * carries the value.
 */
package dev.calnoro.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnoro.TestServer;

import java.nio.file.Path;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentItemInteractTest {

    @TempDir
    Path folder;

    @Test
    void rightClickOpensTheDocumentButATypeUnderPermissionHidesItsFieldsFromOutsiders() throws Exception {
        TestServer.write(folder, "plugins/Calnoro/types/weapon.yml",
                "id: weapon\nname: Оружие\npermission: calnoro.weapon\nfields:\n  - key: kind\n    name: Вид\n    type: text\n");
        try (TestServer server = new TestServer(folder)) {
            server.run("join Steve", "join Alex", "join Bob", "perm Bob calnoro.weapon");
            server.await("*", "гражданину Bob");
            server.run("/doc issue weapon Steve", "/doc set Steve weapon kind Пистолет");
            server.await("CONSOLE", "Пистолет");
            // Slot 1 is where the issued document lands in Steve's inventory in this setup.
            ItemStack licence = server.server().getPlayerExact("Steve").getInventory().getItem(1);
            server.server().getPlayerExact("Alex").getInventory().setItem(1, licence);
            server.server().getPlayerExact("Bob").getInventory().setItem(1, licence);
            server.run("click Steve 1", "click Bob 1", "click Alex 1");
            server.await("Steve", "«Вид» Пистолет");
            server.await("Bob", "«Вид» Пистолет");
            server.await("Alex", "inventory «Оружие › Steve»");
            assertTrue(server.sent("Alex").stream().noneMatch(line -> line.contains("Пистолет")), server.sent("Alex").toString());
        }
    }
}
