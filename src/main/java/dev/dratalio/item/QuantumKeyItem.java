package dev.dratalio.item;

import net.minecraft.world.item.Item;

/**
 * The quantum key. Carrying it turns the altars away; inserted into an idle jump terminal it starts
 * the quantum error (see Quantum).
 */
public class QuantumKeyItem extends Item {

    /**
     * No behaviour here beyond the given properties.
     */
    public QuantumKeyItem(Item.Properties properties) {
        super(properties);
    }
}
