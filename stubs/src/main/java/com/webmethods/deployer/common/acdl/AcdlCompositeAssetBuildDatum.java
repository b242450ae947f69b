// Replacement for the deployer's ACDL library: a build datum of a composite.
package com.webmethods.deployer.common.acdl;

public class AcdlCompositeAssetBuildDatum {
	private final String name;
	private final String value;

	AcdlCompositeAssetBuildDatum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
