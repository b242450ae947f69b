// Replacement for the deployer's artifact store: a checkpointed artifact, its id, binary and properties
// (a binary is always a file here).
package com.softwareag.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class CheckpointedArtifact {
	private final String artifactId;
	private final InputStream binary;
	private final Properties properties;

	public CheckpointedArtifact(String artifactId, boolean directory, InputStream binary, Properties properties) {
		this.artifactId = artifactId;
		this.binary = binary;
		this.properties = properties;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public InputStream getArtifactBinary() {
		return binary;
	}

	public Properties getExtendedProperties() {
		return properties;
	}
}
