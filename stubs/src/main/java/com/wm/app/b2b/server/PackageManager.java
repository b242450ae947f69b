// Stand-in for the host's package manager: every folder under ./packages is a package.
package com.wm.app.b2b.server;

import java.io.File;
import java.util.Arrays;

public class PackageManager {
	public static Package[] getAllPackages() {
		File[] dirs = new File("packages").listFiles(File::isDirectory);
		if (dirs == null) {
			return new Package[0];
		}
		Arrays.sort(dirs);
		Package[] packages = new Package[dirs.length];
		for (int i = 0; i < dirs.length; i++) {
			packages[i] = new Package(dirs[i]);
		}
		return packages;
	}
}
