// Stand-in for the host's resource folders: packages live under ./packages of the home folder.
package com.wm.app.b2b.server;

import java.io.File;

public class Resources {
	public File getPackageDir(String packageName) {
		return new File("packages", packageName).getAbsoluteFile();
	}

	public File getPackageConfigDir(String packageName) {
		return new File(getPackageDir(packageName), "config");
	}
}
