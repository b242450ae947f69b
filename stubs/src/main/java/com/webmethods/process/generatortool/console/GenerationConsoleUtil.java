// Replacement for the process generator's console: the generation log, generation.log in the log folder.
package com.webmethods.process.generatortool.console;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenerationConsoleUtil {
	private static String logDir = "logs";

	public static void setLogDir(String dir) {
		logDir = dir == null || dir.isEmpty() ? "logs" : dir;
	}

	/** Creates the log folder and starts a run in the log. */
	public static void initializeLogs() throws IOException {
		File dir = new File(logDir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the log folder " + dir);
		}
		log("generation started");
	}

	public static File getLogFile() {
		return new File(logDir, "generation.log");
	}

	public static synchronized void log(String line) throws IOException {
		try (PrintWriter out = new PrintWriter(new FileWriter(getLogFile(), true))) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
		}
	}
}
