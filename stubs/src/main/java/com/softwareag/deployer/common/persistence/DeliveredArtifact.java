// Replacement for the deployer's artifact store: a delivered asset, its ACDL and its binary (the
// properties are not kept).
package com.softwareag.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class DeliveredArtifact {
	private final InputStream acdl;
	private final InputStream binary;

	public DeliveredArtifact(InputStream acdl, InputStream binary, Properties properties) {
		this.acdl = acdl;
		this.binary = binary;
	}

	public InputStream getACDL() {
		return acdl;
	}

	public InputStream getArtifactBinary() {
		return binary;
	}
}
