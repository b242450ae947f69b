// Replacement for the deployer's ACDL library: a detail of an implementation.
package com.webmethods.deployer.common.acdl;

public class AcdlAssetImplementationDetail {
	private final String name;
	private final String value;

	AcdlAssetImplementationDetail(String name, String value) {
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
