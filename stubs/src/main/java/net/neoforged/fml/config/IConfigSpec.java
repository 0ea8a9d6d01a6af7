// Stand-in for net.neoforged.fml.config.IConfigSpec (NeoForge 21.1): a config description
// (ModConfigSpec) that a ModContainer registers.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
