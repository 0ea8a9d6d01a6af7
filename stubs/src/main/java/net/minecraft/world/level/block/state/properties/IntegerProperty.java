// Stand-in for net.minecraft.world.level.block.state.properties.IntegerProperty (Minecraft 1.21.1):
// an integer range property (a liquid's level).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, List<Integer> values) {
        super(name, Integer.class, values);
    }

    /**
     * Unlike the game, this accepts a min below zero or a max at most min.
     */
    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return new IntegerProperty(name, values);
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }
}
