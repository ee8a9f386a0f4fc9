/* Stand-in for Paper's PlayerInventory: 36 slots; addItem fills the first empty ones. */
package org.bukkit.inventory;

import java.util.HashMap;

public final class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, null);
    }

    /** The stacks that did not fit, by their index in {@code items}. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = firstEmpty();
            if (slot < 0) {
                leftover.put(i, items[i]);
            } else {
                setItem(slot, items[i]);
            }
        }
        return leftover;
    }

    public int firstEmpty() {
        for (int slot = 0; slot < getSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    public void clear() {
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, null);
        }
    }
}
