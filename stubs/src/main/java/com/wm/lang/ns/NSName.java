// Stand-in for the host's namespace name "folder:node".
package com.wm.lang.ns;

public class NSName {
	private final String folder;
	private final String node;

	private NSName(String folder, String node) {
		this.folder = folder;
		this.node = node;
	}

	public static NSName create(String fullName) {
		int colon = fullName.lastIndexOf(':');
		return colon < 0 ? new NSName(fullName, "") : new NSName(fullName.substring(0, colon), fullName.substring(colon + 1));
	}

	public static NSName create(String folder, String node) {
		return new NSName(folder, node);
	}

	public String getInterfaceName() {
		return folder;
	}

	public String getNodeName() {
		return node;
	}

	public String toString() {
		return folder + ":" + node;
	}
}
