/* Stand-in for Paper's ItemMeta: name, lore, flags, model data and the persistent data container. */
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {

    private Component displayName;
    private List<Component> lore = List.of();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private PersistentDataContainer container = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /**
     * With no lore this gives an empty list where Paper gives null, and lore(null), which clears
     * the lore in Paper, throws here.
     */
    public List<Component> lore() {
        return lore;
    }

    public void lore(List<Component> lore) {
        this.lore = List.copyOf(lore);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public ItemMeta copy() {
        return copyInto(new ItemMeta());
    }

    protected <M extends ItemMeta> M copyInto(M copy) {
        copy.displayName(displayName);
        copy.lore(lore);
        copy.addItemFlags(flags.toArray(new ItemFlag[0]));
        copy.setCustomModelData(customModelData);
        ((ItemMeta) copy).container = container.copy();
        return copy;
    }
}
