// Replacement for the deployer's ACDL library: a property of an asset and its values.
package com.webmethods.deployer.common.acdl;

import java.util.List;

public class AcdlAssetProperty {
	private final String name;
	private final List<String> values;

	AcdlAssetProperty(String name, List<String> values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}
}
