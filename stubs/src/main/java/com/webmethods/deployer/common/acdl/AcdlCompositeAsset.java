// Replacement for the deployer's ACDL library: a composite, its implementation, build data and assets.
package com.webmethods.deployer.common.acdl;

import java.util.List;

public class AcdlCompositeAsset {
	private final AcdlAssetImplementation implementation;
	private final List<AcdlCompositeAssetBuildDatum> buildData;
	private final List<AcdlAsset> assets;
	private final byte[] text;

	AcdlCompositeAsset(AcdlAssetImplementation implementation, List<AcdlCompositeAssetBuildDatum> buildData,
			List<AcdlAsset> assets, byte[] text) {
		this.implementation = implementation;
		this.buildData = buildData;
		this.assets = assets;
		this.text = text;
	}


	public AcdlAssetImplementation getImplementation() {
		return implementation;
	}

	public List<AcdlCompositeAssetBuildDatum> getBuildData() {
		return buildData;
	}

	public List<AcdlAsset> getAssets() {
		return assets;
	}

	byte[] getText() {
		return text;
	}
}
