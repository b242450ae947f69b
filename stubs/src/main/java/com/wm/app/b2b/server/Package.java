// Stand-in for the host's package: a folder under ./packages.
package com.wm.app.b2b.server;

import java.io.File;

public class Package {
	private final File dir;

	Package(File dir) {
		this.dir = dir;
	}

	public String getName() {
		return dir.getName();
	}
}
