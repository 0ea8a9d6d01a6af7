// Stand-in for net.neoforged.fml.config.ModConfig (NeoForge 21.1): one registered config of a mod, its
// type and spec (kept in memory; nothing is written to disk).
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
