// Stand-in for net.neoforged.neoforgespi.locating.IModFile (NeoForge 21.1): a mod's file (here the
// classpath root holding its META-INF/neoforge.mods.toml); findResource resolves a path inside it.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);
}
