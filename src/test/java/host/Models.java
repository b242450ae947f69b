package host;

import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;

import wm.designer.deployer.spiImpl;

/** Test helper: packages with process models in the host's home folder. */
public final class Models {
	private Models() {
	}

	/** A package of a fresh name, its models to be added with {@link #model}. */
	public static String newPackage(String prefix) {
		String name = prefix + Long.toString(System.nanoTime(), 36);
		new File("packages/" + name).mkdirs();
		return name;
	}

	public static String processXml(String id, String packageName, String version, String logicalServer) {
		return "<process id=\"" + id + "\" name=\"" + id.substring(id.indexOf('/') + 1) + "\" project=\"" + id.substring(0, id.indexOf('/'))
				+ "\" package=\"" + packageName + "\" version=\"" + version + "\" label=\"Label of " + id + "\" loggingLevel=\"7\">\n"
				+ "  <step id=\"S1\" label=\"First\" type=\"1\" start=\"true\" logicalServer=\"" + logicalServer + "\" component=\"a.b:c\" resubmit=\"true\"/>\n"
				+ "  <step id=\"S2\" label=\"Last\" type=\"2\" stop=\"true\" logicalServer=\"" + logicalServer + "\"/>\n"
				+ "  <transition from=\"S1\" to=\"S2\"/>\n</process>\n";
	}

	/** Writes config/model/project/name/name.process (and the images when asked) into the package. */
	public static File model(String packageName, String project, String name, String version, boolean images) throws IOException {
		File dir = new File("packages/" + packageName + "/config/model/" + project + "/" + name);
		dir.mkdirs();
		File file = new File(dir, name + ".process");
		Files.write(file.toPath(), processXml(project + "/" + name, packageName, version, "Default").getBytes("UTF-8"));
		if (images) {
			Files.write(new File(dir, name + ".jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9});
			Files.write(new File(dir, name + ".svg").toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes("UTF-8"));
		}
		return file;
	}

	/** A column of the process's latest deployment, in the audit database, if it is of the model version. */
	public static String column(String id, String version, String column) throws Exception {
		ProcessAuditJDBCConnection conn = spiImpl.getLocalProcessAuditConnection();
		try {
			ResultSet rows = conn.getProcessDefData(id, version, conn.getLastDeploymentVersion(id));
			return rows.next() ? rows.getString(column) : null;
		} finally {
			conn.close();
		}
	}
}
