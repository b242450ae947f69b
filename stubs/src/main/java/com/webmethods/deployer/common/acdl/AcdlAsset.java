// Replacement for the deployer's ACDL library: an asset, its implementation and properties.
package com.webmethods.deployer.common.acdl;

import java.util.List;

public class AcdlAsset {
	private final String displayName;
	private final AcdlAssetImplementation implementation;
	private final List<AcdlAssetProperty> properties;

	AcdlAsset(String displayName, AcdlAssetImplementation implementation, List<AcdlAssetProperty> properties) {
		this.displayName = displayName;
		this.implementation = implementation;
		this.properties = properties;
	}

	public String getDisplayName() {
		return displayName;
	}

	public AcdlAssetImplementation getImplementation() {
		return implementation;
	}

	public List<AcdlAssetProperty> getProperties() {
		return properties;
	}
}
