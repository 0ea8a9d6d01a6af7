// Stand-in for net.neoforged.fml.ModContainer (NeoForge 21.1; concrete here): a loaded mod, its event bus
// and the configs it registered. The host makes the mod's own; ModList makes the others'.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        // Registers itself in ModList; NeoForge's ModList is built by the loader instead.
        ModList.get().addContainer(this);
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        ArtifactVersion version = new DefaultArtifactVersion(ModList.get().versionOf(modId));
        return new IModInfo() {
            public ArtifactVersion getVersion() {
                return version;
            }
        };
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }
}
