// Stand-in for the service host. Run in its home folder, main takes pairs "folder:service input.xml"
// ("-" for an empty pipeline), invokes each in one session of the user Administrator and prints
// each output pipeline in the XML form
// (after an error, the error and the pipeline as the service left it). Settings come from config/server.properties.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class Server {
	private static final Resources RESOURCES = new Resources();
	private static Properties config;

	public static Resources getResources() {
		return RESOURCES;
	}

	/** config/server.properties of the home folder, read once. */
	public static synchronized Properties config() {
		if (config == null) {
			config = new Properties();
			try (InputStream in = new FileInputStream("config/server.properties")) {
				config.load(in);
			} catch (IOException e) {
				log("no config/server.properties: " + e.getMessage());
			}
		}
		return config;
	}

	public static void log(String message) {
		System.err.println("[host] " + message);
	}

	/** Opens the session of the user Administrator in the default locale for this thread. */
	public static void startSession() {
		InvokeState.setCurrentSession(new Session(UserManager.getUser("Administrator"), Locale.getDefault()));
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0 || args.length % 2 != 0) {
			System.err.println("usage: Server folder:service input.xml|- [folder:service input.xml|- ...]");
			System.exit(2);
		}
		startSession();
		IDataXMLCoder coder = new IDataXMLCoder();
		for (int i = 0; i < args.length; i += 2) {
			System.out.println("== " + args[i]);
			IData pipeline = IDataFactory.create();
			try {
				if (!"-".equals(args[i + 1])) {
					try (InputStream in = new FileInputStream(args[i + 1])) {
						pipeline = coder.decode(in);
					}
				}
				Service.doInvoke(NSName.create(args[i]), pipeline);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			coder.encode(System.out, pipeline);
			System.out.flush();
		}
	}
}
