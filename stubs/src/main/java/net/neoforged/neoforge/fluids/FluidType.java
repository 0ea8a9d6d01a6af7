// Stand-in for net.neoforged.neoforge.fluids.FluidType (NeoForge 21.1): the properties of a fluid
// (name key, swimming, drowning, sounds; density and viscosity drive no physics here).
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.common.SoundAction;

/**
 * Keeps only the description key, the swim and drown flags and a copy of the sounds; density and
 * viscosity given to Properties are dropped, whereas NeoForge's FluidType keeps them and returns
 * them from getDensity and getViscosity.
 */
public class FluidType {
    private final String descriptionId;
    private final boolean canSwim;
    private final boolean canDrown;
    private final Map<SoundAction, SoundEvent> sounds;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.canSwim = properties.canSwim;
        this.canDrown = properties.canDrown;
        this.sounds = Map.copyOf(properties.sounds);
    }

    public static final class Properties {
        private String descriptionId = "fluid_type.unknown";
        private boolean canSwim = true;
        private boolean canDrown = true;
        private int density = 1000;
        private int viscosity = 1000;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();

        private Properties() {}

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }
    }
}
