/*
 * Exercises ModelerUtils against a running host session: package manifests, namespace node lookups
 * by alias, dependency lists, central storage of process models, pipeline message writing and
 * package scanning. The @BeforeAll invoke runs once before any test. Each test then writes
 * whatever files it needs under packages/ and reads the result back through ModelerUtils.
 */
package wm.designer;

import static host.HostSession.get;
import static host.HostSession.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModelerUtilsDeployTest {
	/**
	 * Tests pass both this alias and "local" to the node helpers and expect namespace answers from
	 * each.
	 */
	static final String LOCAL = "An_Alias_for_Design_Server";

	@BeforeAll
	static void session() throws Exception {
		invoke("wm.administrator.util:getCurrentUser");
	}

	@Test
	void packageVersionAndEnabledComeFromTheManifest() throws Exception {
		assertEquals("10.15", ModelerUtils.getPackageVersion("WmDesigner"));
		// An absent package yields the string "0.0", not null or an exception.
		assertEquals("0.0", ModelerUtils.getPackageVersion("NoSuchPackage"));
		assertTrue(ModelerUtils.isPackageEnabled("Sales"));
		assertFalse(ModelerUtils.isPackageEnabled("NoSuchPackage"));
		// The package directory now exists, yet the test expects false, so the answer comes from
		// the manifest's enabled value "no" and not from the directory.
		new File("packages/Disabled").mkdirs();
		Files.write(new File("packages/Disabled/manifest.v3").toPath(), "<IData><value name=\"enabled\">no</value></IData>".getBytes());
		assertFalse(ModelerUtils.isPackageEnabled("Disabled"));
	}

	@Test
	void nodeHelpersReadTheNamespaceLocallyAndRemotely() {
		assertEquals("FlowService", ModelerUtils.getNodeType("orders.flow:receive", LOCAL));
		assertEquals("JavaService", ModelerUtils.getNodeType("orders.flow:ship", "local"));
		assertEquals("Unknown", ModelerUtils.getNodeType("orders.flow:none", LOCAL));
		assertEquals("Sales", ModelerUtils.getPackageForNode("orders.docs:Order", "local"));
		// Passing null as the second argument still returns the three nodes the Sales fixture
		// holds.
		assertEquals(3, ModelerUtils.getNodeList("Sales", null, LOCAL).size());

		ArrayList list = new ArrayList();
		// The node resolves to "Unknown" (see above), so no dependency entry is added and the list
		// stays empty.
		ModelerUtils.addServiceDependency("orders.flow:none", "Sales", LOCAL, "Default", list);
		assertTrue(list.isEmpty());
		// Only the document node adds an entry; the unknown node adds none, which leaves one entry
		// whose objectKey carries type Document and the owning package Sales as parentId.
		ModelerUtils.addServiceDependencyOfUnknownPackage("orders.docs:Order", "Default", LOCAL, list);
		ModelerUtils.addServiceDependencyOfUnknownPackage("orders.flow:none", "Default", LOCAL, list);
		assertEquals(1, list.size());
		IData key = (IData) get((IData) list.get(0), "objectKey");
		assertEquals("Document", get(key, "type"));
		assertEquals("Sales", get(key, "parentId"));
	}

	@Test
	void centralStorageKeepsProvisionedModelsAndTheirActiveVersion() throws Exception {
		// A nanoTime project name keeps reruns from meeting models stored by earlier runs.
		String project = "C" + System.nanoTime();
		File model = new File("packages/WmDesigner/config/processes/" + project + "/Flow.process");
		model.getParentFile().mkdirs();
		Files.write(model.toPath(), host.Models.processXml(project + "/Flow", "Sales", "6", "Default").getBytes());
		assertTrue(ModelerUtils.provisionToCentralStorage(project, "Flow"));
		// The refresh comes between provisioning and the first read of the stored version 6.
		ModelerUtils.refreshCentralStorage();
		assertTrue(((String) get(ModelerUtils.readFromCentralStorage(project, "Flow", "6"), "ModelDef")).contains("version=\"6\""));
		ModelerUtils.activateModel(project + "/Flow", "6", true);
		// Asked with version "5", the call still answers "6", so the argument does not limit which
		// active version is returned.
		assertEquals("6", ModelerUtils.readCurrentlyActiveFromCentralStorage(project, "Flow", "5"));
		ModelerUtils.activateModel(project + "/Flow", "6", false);
		assertNull(ModelerUtils.readCurrentlyActiveFromCentralStorage(project, "Flow", "6"));

		// Removal from the repository and removal from provisioning are separate steps: the first
		// clears ModelDef, the second turns the provisioned flag into "false".
		ModelerUtils.removeDeployedModelVersionFromRepository(project, "Flow", "6");
		assertNull(get(ModelerUtils.readFromCentralStorage(project, "Flow", "6"), "ModelDef"));
		ModelerUtils.removeDeployedModelVersionFromProvision(project, "Flow", "6");
		assertEquals("false", ModelerUtils.isModelProvisionedInCentralStorage(project, "Flow", "6"));
	}

	@Test
	void writeMessagesLeavesOnlyTheMessages() {
		IData pipeline = host.HostSession.pipeline("a", "1", "b", "2");
		// With an empty message list, the existing keys a and b are removed and an empty messages
		// array is left in their place.
		ModelerUtils.writeMessagesToPipeline(pipeline, new ArrayList<IData>());
		assertNull(get(pipeline, "a"));
		assertNull(get(pipeline, "b"));
		assertEquals(0, ((IData[]) get(pipeline, "messages")).length);
	}

	@Test
	void scanAllPackagesScansEachPackage() throws Exception {
		// A package name that does not exist still leads to a scan of every package, which the
		// captured log shows for Sales and WmDesigner.
		String log = host.HostSession.captured(false, () -> ModelerUtils.scanAllPackages("None/Such", "1"));
		assertTrue(log.contains("package Sales scanned"));
		assertTrue(log.contains("package WmDesigner scanned"));
	}
}
