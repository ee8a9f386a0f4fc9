/* Stand-in for Paper's Inventory: numbered slots of item stacks, with a title. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final Component title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.title = title;
        // The holder is dropped, while Paper's Inventory keeps it for getHolder.
        this.contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public Component title() {
        return title;
    }
}
