package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: deployment composites (an ACDL file and a binary) in the host's home folder. */
public final class Composites {
	private Composites() {
	}

	/** Writes the ACDL of a process as "project_process.(version)" and returns that name. */
	public static String acdl(String id, String version, String type, String executionEnabled) throws IOException {
		String name = id.replace('/', '_') + ".(" + version + ")";
		String acdl = "<composite name=\"" + name + "\"><implementation type=\"" + type + "\"/>"
				+ "<buildData name=\"build.version\" value=\"1.2.3\"/><asset displayName=\"" + id + "\">"
				+ "<implementation type=\"" + type + "\"><detail name=\"processId\" value=\"" + id + "\"/></implementation>"
				+ "<property name=\"executionEnabled\"><value>" + executionEnabled + "</value></property>"
				+ "<property name=\"trackingEnabled\"><value>true</value></property>"
				+ "<property name=\"loggingLevel\"><value>9</value></property>"
				+ "<property name=\"S2\"><value>true</value></property>"
				+ "<reference name=\"orders.flow:receive\" type=\"FlowService\" id=\"orders.flow:receive\"/></asset></composite>";
		Files.write(new File(name).toPath(), acdl.getBytes("UTF-8"));
		return name;
	}

	/** A zip of the process file and an image, as the binary of a composite. */
	public static String zip(String id, String packageName, String version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String name = id.substring(id.indexOf('/') + 1);
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name + ".process"));
			zip.write(Models.processXml(id, packageName, version, "Default").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry(name + ".svg"));
			zip.write("<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes("UTF-8"));
		}
		File file = File.createTempFile("composite", ".zip", new File("."));
		Files.write(file.toPath(), bytes.toByteArray());
		return file.getPath();
	}

	/** The process file alone, as the binary of an old composite. */
	public static String plain(String id, String packageName, String version) throws IOException {
		File file = File.createTempFile("composite", ".process", new File("."));
		Files.write(file.toPath(), Models.processXml(id, packageName, version, "Default").getBytes("UTF-8"));
		return file.getPath();
	}
}
