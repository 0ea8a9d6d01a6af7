// Stand-in for net.neoforged.neoforgespi.language.IModInfo (NeoForge 21.1): a loaded mod's version.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();
}
