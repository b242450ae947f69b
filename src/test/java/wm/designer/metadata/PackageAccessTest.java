/*
 * Drives the host's services by name through HostSession.invoke and checks what they return.
 * PackageAccess:scanAndUpload uploads the model folders of a package and reports a status with the
 * lists modelsUploaded and modelsWithErrors. The AuditLogAccess services then read and change what
 * was deployed. Each test starts from its own package made by Models.newPackage, and model ids
 * take the form <project>/<model>. All tests share one host, so its deployed process list can hold
 * the models of every test.
 */
package wm.designer.metadata;

import static host.HostSession.get;
import static host.HostSession.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.Models;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class PackageAccessTest {
	/**
	 * Runs once before any test, so each scan in this class runs on a host that already has the
	 * default logical server.
	 */
	@BeforeAll
	static void defaultLogicalServer() throws Exception {
		invoke("wm.administrator.admin:addDefaultLogicalServer");
	}

	/**
	 * Reads a list output and sorts it in place, so the expected lists below are written in
	 * alphabetical order (Invoice before Order) whatever order the service returns them in; if get
	 * returns null, Collections.sort throws NullPointerException and the test fails there.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> list(IData out, String key) {
		List<String> list = (List<String>) get(out, key);
		Collections.sort(list);
		return list;
	}

	@Test
	void scanAndUploadDeploysEnablesAndThenSkipsUnchangedModels() throws Exception {
		String pkg = Models.newPackage("Scan");
		String project = "P" + pkg;
		// The version given to Models.model is what the later assertions expect as processVersion.
		Models.model(pkg, project, "Order", "1", true);
		File invoice = Models.model(pkg, project, "Invoice", "2", false);
		IData out = invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", pkg);
		assertEquals("SUCCESS", get(out, "status"));
		assertEquals(Arrays.asList(project + "/Invoice", project + "/Order"), list(out, "modelsUploaded"));
		assertEquals("1", get(invoke("wm.designer.metadata.AuditLogAccess:isProcessEnabled", "procID", project + "/Order"), "enabled"));
		IData qos = (IData) get(invoke("wm.prt.monitor:refreshModelQoS", "ModelID", project + "/Order", "ModelVersion", "1"), "QoS");
		assertEquals("5", get(qos, "LoggingLevel"));
		assertEquals("S1", get(((IData[]) get(qos, "EnableResubmission"))[0], "StepID"));

		// A second scan with no file changed must upload nothing.
		out = invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", pkg);
		assertEquals(Collections.emptyList(), list(out, "modelsUploaded"));

		// Moving Invoice's modification time five seconds past now makes it later than any time
		// the first scan could have seen, so the next scan must treat only Invoice as changed.
		invoice.setLastModified(System.currentTimeMillis() + 5000);
		out = invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", pkg);
		assertEquals(Arrays.asList(project + "/Invoice"), list(out, "modelsUploaded"));
		// The process list holds the processes of every test on the host, so the Invoice entry is
		// picked out by its id; get() on the Optional throws if no entry matches.
		IData[] processes = (IData[]) get(invoke("wm.designer.metadata.AuditLogAccess:getLastDeployedProcessList"), "processList");
		IData latest = Arrays.stream(processes).filter(p -> (project + "/Invoice").equals(get(p, "processId"))).findFirst().get();
		// After its second upload the Invoice entry must read 2 both as deployment version and as
		// process version, the latter being the version given to Models.model.
		assertEquals("2", get(latest, "deploymentVersion"));
		assertEquals("2", get(latest, "processVersion"));
	}

	@Test
	void resubmitStepWithAColonInItsLabelKeepsItsFlag() throws Exception {
		String pkg = Models.newPackage("Colon");
		File model = Models.model(pkg, "R" + pkg, "Check", "1", false);
		// Before any scan, the label First in the model file is replaced by one holding a colon;
		// the assertions then check that step S1 still has its resubmission flag set to true.
		Files.write(model.toPath(), new String(Files.readAllBytes(model.toPath())).replace("\"First\"", "\"Check: stock\"").getBytes());
		invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", pkg);
		IData qos = (IData) get(invoke("wm.prt.monitor:refreshModelQoS", "ModelID", "R" + pkg + "/Check", "ModelVersion", "1"), "QoS");
		IData resubmit = ((IData[]) get(qos, "EnableResubmission"))[0];
		assertEquals("S1", get(resubmit, "StepID"));
		assertEquals("true", get(resubmit, "EnableResubmissionValue"));
	}

	@Test
	void modelFolderWithoutProcessFileIsAnError() throws Exception {
		String pkg = Models.newPackage("Broken");
		Models.model(pkg, "Q" + pkg, "Good", "1", false);
		// An empty folder under the project's model directory,
		// packages/<package>/config/model/<project>/Empty, is a model folder with no process file
		// in it.
		new File("packages/" + pkg + "/config/model/Q" + pkg + "/Empty").mkdirs();
		IData out = invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", pkg);
		// One broken folder turns the status to FAILURES but does not stop the Good model from
		// being uploaded.
		assertEquals("FAILURES", get(out, "status"));
		assertEquals(Arrays.asList("Q" + pkg + "/Empty"), list(out, "modelsWithErrors"));
		assertEquals(Arrays.asList("Q" + pkg + "/Good"), list(out, "modelsUploaded"));
	}

	@Test
	void packageWithoutModelsGivesEmptyLists() throws Exception {
		// A package with no model folders must still give SUCCESS, with both lists present and
		// empty.
		IData out = invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", Models.newPackage("None"));
		assertEquals("SUCCESS", get(out, "status"));
		assertEquals(Collections.emptyList(), list(out, "modelsUploaded"));
		assertEquals(Collections.emptyList(), list(out, "modelsWithErrors"));
	}

	@Test
	void auditLogAccessReadsAndChangesDeployedModels() throws Exception {
		String pkg = Models.newPackage("Audit");
		// The id is built the same way the scan names uploaded models: project, a slash, then
		// model name.
		String id = "R" + pkg + "/Flow";
		Models.model(pkg, "R" + pkg, "Flow", "3", false);
		invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", pkg);
		assertEquals("3", get(invoke("wm.designer.metadata.AuditLogAccess:getLatestProcessVersion", "procID", id), "processVersion"));
		Document receipt = (Document) get(invoke("wm.designer.metadata.AuditLogAccess:getGenerationReceiptAsDomDocument",
				"procID", id, "processVersion", "3"), "domModel");
		assertEquals(pkg, receipt.getDocumentElement().getAttribute("package"));
		// Version 4 was never deployed, so no receipt document is returned for it.
		assertNull(get(invoke("wm.designer.metadata.AuditLogAccess:getGenerationReceiptAsDomDocument", "procID", id, "processVersion", "4"), "domModel"));

		// Disabling deployed version 3 for execution must show up in isProcessEnabled as 0.
		invoke("wm.prt.model:disableProcessForExecution", "ProcessModelID", id, "ProcessModelVersion", "3");
		assertEquals("0", get(invoke("wm.designer.metadata.AuditLogAccess:isProcessEnabled", "procID", id), "enabled"));

		IData out = invoke("wm.designer.metadata.AuditLogAccess:changeProcessForTracking", "ProcessModelID", id, "ProcessModelVersion", "3", "Enabled", "false");
		assertEquals("SUCCESS", get(out, "status"));
		// Version 9 was never deployed, so changing its tracking must report ERROR together with a
		// message.
		out = invoke("wm.designer.metadata.AuditLogAccess:changeProcessForTracking", "ProcessModelID", id, "ProcessModelVersion", "9", "Enabled", "true");
		assertEquals("ERROR", get(out, "status"));
		assertNotNull(get(out, "message"));
	}
}
