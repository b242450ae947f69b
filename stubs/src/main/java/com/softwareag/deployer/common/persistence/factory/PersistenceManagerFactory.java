// Replacement for the deployer's artifact store: folders under a base directory,
// delivered/<deploymentId>/<n>/ (acdl, binary, properties) and
// checkpoint/<checkpointId>/<n>/ (id, binary, properties; each persist adds to the checkpoint).
// Read streams are in memory.
package com.softwareag.deployer.common.persistence.factory;

import com.softwareag.deployer.common.persistence.CheckpointedArtifact;
import com.softwareag.deployer.common.persistence.DeliveredArtifact;
import com.softwareag.deployer.common.persistence.PersistenceException;
import com.softwareag.deployer.common.persistence.PersistenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PersistenceManagerFactory {
	public static PersistenceManager createFilePersistenceManager(String baseDir) {
		return new FilePersistenceManager(new File(baseDir));
	}

	private static final class FilePersistenceManager implements PersistenceManager {
		private final File baseDir;

		FilePersistenceManager(File baseDir) {
			this.baseDir = baseDir;
		}

		private File dir(String kind, String id) throws PersistenceException {
			if (id == null || id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
				throw new PersistenceException("Not a usable id: " + id, null);
			}
			return new File(new File(baseDir, kind), id);
		}

		private static void write(File file, InputStream in) throws IOException {
			if (in != null) {
				Files.write(file.toPath(), in.readAllBytes());
			}
		}

		private static InputStream read(File file) throws IOException {
			return file.isFile() ? new ByteArrayInputStream(Files.readAllBytes(file.toPath())) : null;
		}

		private static void writeProperties(File file, Properties properties) throws IOException {
			if (properties != null) {
				try (OutputStream out = new FileOutputStream(file)) {
					properties.store(out, null);
				}
			}
		}

		private static Properties readProperties(File file) throws IOException {
			if (!file.isFile()) {
				return null;
			}
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
			return properties;
		}

		private static File[] entries(File dir) {
			File[] entries = dir.listFiles(File::isDirectory);
			if (entries == null) {
				return new File[0];
			}
			java.util.Arrays.sort(entries, (a, b) -> Integer.compare(Integer.parseInt(a.getName()), Integer.parseInt(b.getName())));
			return entries;
		}

		private static void delete(File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
			file.delete();
		}

		private File freshDir(String kind, String id) throws PersistenceException {
			File dir = dir(kind, id);
			delete(dir);
			if (!dir.mkdirs()) {
				throw new PersistenceException("Cannot create " + dir, null);
			}
			return dir;
		}

		public void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts) throws PersistenceException {
			File dir = freshDir("delivered", deploymentId);
			try {
				for (int i = 0; i < artifacts.size(); i++) {
					File entry = new File(dir, String.valueOf(i));
					entry.mkdir();
					write(new File(entry, "acdl"), artifacts.get(i).getACDL());
					write(new File(entry, "binary"), artifacts.get(i).getArtifactBinary());
				}
			} catch (IOException e) {
				throw new PersistenceException("Cannot store the artifacts of " + deploymentId, e);
			}
		}

		public List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException {
			List<DeliveredArtifact> list = new ArrayList<DeliveredArtifact>();
			try {
				for (File entry : entries(dir("delivered", deploymentId))) {
					list.add(new DeliveredArtifact(read(new File(entry, "acdl")), read(new File(entry, "binary")), null));
				}
			} catch (IOException e) {
				throw new PersistenceException("Cannot read the artifacts of " + deploymentId, e);
			}
			return list;
		}

		public void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException {
			delete(dir("delivered", deploymentId));
		}

		public void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts) throws PersistenceException {
			File dir = dir("checkpoint", checkpointId);
			dir.mkdirs();
			int first = entries(dir).length;
			try {
				for (int i = 0; i < artifacts.size(); i++) {
					File entry = new File(dir, String.valueOf(first + i));
					entry.mkdir();
					CheckpointedArtifact artifact = artifacts.get(i);
					Files.write(new File(entry, "id").toPath(), artifact.getArtifactId().getBytes(StandardCharsets.UTF_8));
					write(new File(entry, "binary"), artifact.getArtifactBinary());
					writeProperties(new File(entry, "properties"), artifact.getExtendedProperties());
				}
			} catch (IOException e) {
				throw new PersistenceException("Cannot store checkpoint " + checkpointId, e);
			}
		}

		public List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException {
			List<CheckpointedArtifact> list = new ArrayList<CheckpointedArtifact>();
			try {
				for (File entry : entries(dir("checkpoint", checkpointId))) {
					String id = new String(Files.readAllBytes(new File(entry, "id").toPath()), StandardCharsets.UTF_8);
					list.add(new CheckpointedArtifact(id, false, read(new File(entry, "binary")), readProperties(new File(entry, "properties"))));
				}
			} catch (IOException e) {
				throw new PersistenceException("Cannot read checkpoint " + checkpointId, e);
			}
			return list;
		}

		public void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException {
			delete(dir("checkpoint", checkpointId));
		}
	}
}
