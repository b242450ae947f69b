// Replacement for the deployer's ACDL library: an implementation type and its details.
package com.webmethods.deployer.common.acdl;

import java.util.List;

public class AcdlAssetImplementation {
	private final String type;
	private final List<AcdlAssetImplementationDetail> details;

	AcdlAssetImplementation(String type, List<AcdlAssetImplementationDetail> details) {
		this.type = type;
		this.details = details;
	}

	public String getType() {
		return type;
	}

	public List<AcdlAssetImplementationDetail> getImplementationDetails() {
		return details;
	}
}
