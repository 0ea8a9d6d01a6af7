// Stand-in for net.neoforged.neoforgespi.language.IModFileInfo (NeoForge 21.1): the file a mod was loaded from.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
