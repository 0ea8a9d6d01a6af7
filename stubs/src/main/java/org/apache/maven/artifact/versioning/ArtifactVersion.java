// Stand-in for org.apache.maven.artifact.versioning.ArtifactVersion (the type NeoForge 21.1 gives mod
// versions as): a version; toString() gives it back as written.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
