/*
 * Runs the spiImpl deployment services end to end. Artifacts are delivered, then activated in
 * simulate or real mode; checkpoints are taken and rolled back; assets are listed, verified,
 * deleted and queried for references. setUp registers the default logical server and creates a
 * package with the flow service deps.flow:run that the fixture composites depend on. Each test
 * uses fresh nanoTime ids, so state left in the audit database by other tests does not meet it.
 * The static helpers are also called from VerifyCheckpointTest.
 */
package wm.designer.deployer;

import static host.HostSession.get;
import static host.HostSession.invoke;
import static host.HostSession.pipeline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;
import com.wm.data.IData;

import java.io.File;
import java.util.Arrays;

import host.Composites;
import host.Models;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpiImplTest {
	static final String SPI = "wm.designer.deployer.spiImpl:";
	/**
	 * Name given by Models.newPackage. Composites.zip and Composites.plain bind the deployed
	 * models to it.
	 */
	static String pkg;

	@BeforeAll
	static void setUp() throws Exception {
		invoke("wm.administrator.admin:addDefaultLogicalServer");
		pkg = Models.newPackage("Spi");
		// The node.ndf files mark deps and deps.flow as interfaces and run as a default flow
		// service. Together they form the namespace deps.flow:run that the asset reference test
		// expects.
		new File("packages/" + pkg + "/ns/deps/flow/run").mkdirs();
		java.nio.file.Files.write(new File("packages/" + pkg + "/ns/deps/node.ndf").toPath(),
				"<IData><value name=\"node_type\">interface</value></IData>".getBytes());
		java.nio.file.Files.write(new File("packages/" + pkg + "/ns/deps/flow/node.ndf").toPath(),
				"<IData><value name=\"node_type\">interface</value></IData>".getBytes());
		java.nio.file.Files.write(new File("packages/" + pkg + "/ns/deps/flow/run/node.ndf").toPath(),
				"<IData><value name=\"node_type\">service</value><value name=\"svc_type\">flow</value><value name=\"svc_subtype\">default</value></IData>".getBytes());
	}

	private static String newId() {
		// For example "Dk3x9q/Flow": the part before the slash is the project and Flow is the
		// model name.
		return "D" + Long.toString(System.nanoTime(), 36) + "/Flow";
	}

	private static IData response(IData out, String key) {
		return (IData) get(out, key);
	}

	private static String messages(IData response) {
		StringBuilder sb = new StringBuilder();
		for (IData m : (IData[]) get(response, "messages")) {
			sb.append(get(m, "text")).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Delivery and activation share one fresh deploymentId; the caller gets only the inner
	 * ActivateDeploymentResponse.
	 */
	static IData deploy(String id, String version, String type, boolean simulate) throws Exception {
		String deploymentId = "dep" + System.nanoTime();
		invoke(SPI + "testDeliverArtifacts", "acdlFile", Composites.acdl(id, version, type, "true"),
				"processFile", Composites.zip(id, pkg, version), "deploymentId", deploymentId);
		return response(invoke(SPI + "testActivateDeployment", "deploymentId", deploymentId, "simulate", String.valueOf(simulate)),
				"tns:ActivateDeploymentResponse");
	}

	static String checkpoint(String type, String... ids) throws Exception {
		String checkpointId = "cp" + System.nanoTime();
		IData[] artifacts = new IData[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Turns "Dabc/Flow" into "Dabc_Flow.(1)". A name without the ".(N)" suffix is refused,
			// as checkpointNameWithoutVersionIsRefused shows.
			artifacts[i] = pipeline("compositeName", ids[i].replace('/', '_') + ".(1)", "compositeType", type);
		}
		invoke(SPI + "Checkpoint", "tns:Checkpoint", pipeline("checkpointId", checkpointId, "productNamespace", "BPM", "artifacts", artifacts));
		return checkpointId;
	}

	static IData activateCheckpoint(String checkpointId) throws Exception {
		return response(invoke(SPI + "ActivateCheckpoint", "tns:ActivateCheckpoint", pipeline("checkpointId", checkpointId)),
				"tns:ActivateCheckpointResponse");
	}

	/**
	 * Gives null while no version of the model has been deployed.
	 */
	static String latestVersion(String id) throws Exception {
		return (String) get(invoke("wm.designer.metadata.AuditLogAccess:getLatestProcessVersion", "procID", id), "processVersion");
	}

	/**
	 * Gives "1" for an enabled model and "0" for a disabled one.
	 */
	static String enabled(String id) throws Exception {
		return (String) get(invoke("wm.designer.metadata.AuditLogAccess:isProcessEnabled", "procID", id), "enabled");
	}

	@Test
	void pingGivesTheDesignerVersionForItsTypesOnly() throws Exception {
		IData details = ((IData[]) get(response(invoke(SPI + "Ping", "tns:Ping", pipeline("type", "ProcessModel")), "tns:PingResponse"), "productDetails"))[0];
		assertEquals("10.15", get(details, "version"));
		// A type other than ProcessModel gets no productDetails at all.
		assertNull(get(response(invoke(SPI + "Ping", "tns:Ping", pipeline("type", "Other")), "tns:PingResponse"), "productDetails"));
	}

	@Test
	void simulateLeavesTheDatabaseAndDeployAppliesTheProperties() throws Exception {
		String id = newId();
		IData simulated = deploy(id, "1", "bpmprocess", true);
		assertEquals(Boolean.TRUE, get(simulated, "successful"));
		assertTrue(messages(simulated).contains("Simulated: " + id));
		// A simulated activation reports success but records no version in the audit database.
		assertNull(latestVersion(id));

		IData deployed = deploy(id, "1", "bpmprocess", false);
		assertTrue(messages(deployed).contains("Deployed: " + id), messages(deployed));
		assertEquals("1", enabled(id));
		// The logging level 5 and resubmission on step S2 come from the composite's properties,
		// which the real deployment applied.
		IData qos = (IData) get(invoke("wm.prt.monitor:refreshModelQoS", "ModelID", id, "ModelVersion", "1"), "QoS");
		assertEquals("5", get(qos, "LoggingLevel"));
		assertEquals("S2", get(((IData[]) get(qos, "EnableResubmission"))[0], "StepID"));
		assertTrue(new File("packages/WmDesigner/config/processes/" + id + ".process").isFile());
		assertTrue(new File("packages/WmDesigner/config/processes/" + id + ".acdl").isFile());

		IData[] assets = (IData[]) get(response(invoke(SPI + "testListAssets", "id", id), "tns:ListAssetsResponse"), "tns:assets");
		assertEquals(1, assets.length);
		assertEquals(id + ":1", get(assets[0], "id"));
		assertEquals("enabled", get(assets[0], "status"));
		// The asset path is the id split at '/', i.e. project then model name.
		assertEquals(Arrays.asList(id.split("/")), Arrays.asList((String[]) get(assets[0], "path")));
	}

	@Test
	void dboDeploymentIsProvisionedAndActivatedThenRolledBack() throws Exception {
		String id = newId();
		String project = id.substring(0, id.indexOf('/'));
		// Simulating a dboprocess does not provision it in central storage.
		assertEquals(Boolean.TRUE, get(deploy(id, "1", "dboprocess", true), "successful"));
		assertEquals("false", wm.designer.ModelerUtils.isModelProvisionedInCentralStorage(project, "Flow", "1"));
		// The checkpoint is taken before any real deployment, so rolling back to it removes the
		// model's provisioning and stored definition and disables it.
		String checkpointId = checkpoint("dboprocess", id);
		assertEquals(Boolean.TRUE, get(deploy(id, "1", "dboprocess", false), "successful"));
		IData active = invoke("pub.dbo.model.admin:getActiveVersion", "ProjectName", project, "ModelName", "Flow");
		assertEquals("1", get(active, "ModelVersion"));
		assertEquals("true", wm.designer.ModelerUtils.isModelProvisionedInCentralStorage(project, "Flow", "1"));

		activateCheckpoint(checkpointId);
		assertEquals("false", wm.designer.ModelerUtils.isModelProvisionedInCentralStorage(project, "Flow", "1"));
		assertNull(get(wm.designer.ModelerUtils.readFromCentralStorage(project, "Flow", "1"), "ModelDef"));
		assertEquals("0", enabled(id));
	}

	@Test
	void dboRollbackAfterADeploymentRestoresItsRowsAndActiveVersion() throws Exception {
		String id = newId();
		deploy(id, "1", "dboprocess", false);
		String checkpointId = checkpoint("dboprocess", id);
		deploy(id, "2", "dboprocess", false);
		IData out = activateCheckpoint(checkpointId);
		assertEquals(Boolean.TRUE, get(out, "successful"), messages(out));
		assertEquals("1", latestVersion(id));
		IData active = invoke("pub.dbo.model.admin:getActiveVersion", "ProjectName", id.substring(0, id.indexOf('/')), "ModelName", "Flow");
		assertEquals("1", get(active, "ModelVersion"));
	}

	@Test
	void checkpointOfTwoCompositesRollsBackBoth() throws Exception {
		String first = newId();
		String second = newId();
		deploy(first, "1", "bpmprocess", false);
		deploy(second, "1", "bpmprocess", false);
		// One checkpoint holding two composites rolls both back together.
		String checkpointId = checkpoint("bpmprocess", first, second);
		deploy(first, "2", "bpmprocess", false);
		deploy(second, "2", "bpmprocess", false);
		activateCheckpoint(checkpointId);
		assertEquals("1", latestVersion(first));
		assertEquals("1", latestVersion(second));
	}

	@Test
	void plainCompositeAfterAZippedOneHasNoImages() throws Exception {
		// A zipped composite is deployed first, so the plain one that follows must not pick up its
		// images.
		deploy(newId(), "1", "bpmprocess", false);
		String id = newId();
		invoke(SPI + "testDeliverArtifacts", "acdlFile", Composites.acdl(id, "1", "bpmprocess", "true"),
				"processFile", Composites.plain(id, pkg, "1"), "deploymentId", "plain2");
		invoke(SPI + "testActivateDeployment", "deploymentId", "plain2", "simulate", "false");
		// The connection is opened here and closed by the test itself after the query.
		ProcessAuditJDBCConnection conn = spiImpl.getLocalProcessAuditConnection();
		assertFalse(conn.getProcessImageData(id, "1", 1).next());
		conn.close();
	}

	@Test
	void testCheckpointWithDeployStoresTheGivenModel() throws Exception {
		deploy(newId(), "1", "bpmprocess", false);
		String id = newId();
		invoke(SPI + "testCheckpoint", "acdlFile", Composites.acdl(id, "1", "bpmprocess", "true"), "processFile", Composites.zip(id, pkg, "1"),
				"checkpointId", "cp" + System.nanoTime(), "deploy", "true");
		// With deploy "true" the checkpoint call also deploys, and the stored PROCESSFILE column
		// holds the given model id.
		assertTrue(Models.column(id, "1", "PROCESSFILE").contains("id=\"" + id + "\""));
	}

	@Test
	void rollbackOfTheHomeExampleRescansItsPackage() throws Exception {
		String checkpointId = "cp" + System.nanoTime();
		String log = host.HostSession.captured(false, () -> {
			invoke(SPI + "testCheckpoint", "acdlFile", "Sales_Order.(1)", "processFile", "packages/Sales/config/model/Sales/Order/Order.process",
					"checkpointId", checkpointId, "deploy", "false");
			invoke(SPI + "testRollback", "checkpointId", checkpointId);
		});
		assertTrue(log.contains("package Sales scanned"), log);
		assertFalse(log.contains("No such package"), log);
	}

	@Test
	void unknownAcdlOrBrokenBinaryFails() throws Exception {
		String id = newId();
		// An ACDL without the expected content makes activation fail with "Not an ACDL file".
		java.nio.file.Files.write(new File("bad.acdl").toPath(), "<nothing/>".getBytes());
		invoke(SPI + "testDeliverArtifacts", "acdlFile", "bad.acdl", "processFile", Composites.zip(id, pkg, "1"), "deploymentId", "bad1");
		IData out = response(invoke(SPI + "testActivateDeployment", "deploymentId", "bad1", "simulate", "false"), "tns:ActivateDeploymentResponse");
		assertEquals(Boolean.FALSE, get(out, "successful"));
		assertTrue(messages(out).contains("Not an ACDL file"), messages(out));

		// An unreadable process file also fails activation, and no version is recorded for the id.
		java.nio.file.Files.write(new File("broken.process").toPath(), "not a model".getBytes());
		invoke(SPI + "testDeliverArtifacts", "acdlFile", Composites.acdl(id, "1", "bpmprocess", "true"), "processFile", "broken.process", "deploymentId", "bad2");
		out = response(invoke(SPI + "testActivateDeployment", "deploymentId", "bad2", "simulate", "false"), "tns:ActivateDeploymentResponse");
		assertEquals(Boolean.FALSE, get(out, "successful"));
		assertNull(latestVersion(id));
	}

	@Test
	void verifyAssetsFindsDeliveredDeploymentsOnly() throws Exception {
		String id = newId();
		invoke(SPI + "testDeliverArtifacts", "acdlFile", Composites.acdl(id, "1", "bpmprocess", "true"),
				"processFile", Composites.plain(id, pkg, "1"), "deploymentId", "plain1");
		// Verification by deploymentId finds a delivered deployment. An unknown id gives false,
		// with or without the checkpoint type.
		IData info = ((IData[]) get(response(invoke(SPI + "testVerifyAssets", "id", "plain1"), "tns:VerifyAssetsResponse"), "tns:assetInfo"))[0];
		assertEquals(Boolean.TRUE, get(info, "exists"));
		info = ((IData[]) get(response(invoke(SPI + "testVerifyAssets", "id", "nosuch"), "tns:VerifyAssetsResponse"), "tns:assetInfo"))[0];
		assertEquals(Boolean.FALSE, get(info, "exists"));
		info = ((IData[]) get(response(invoke(SPI + "testVerifyAssets", "id", "nosuch", "type", "checkpoint"), "tns:VerifyAssetsResponse"), "tns:assetInfo"))[0];
		assertEquals(Boolean.FALSE, get(info, "exists"));

		// Deleting the delivered artifacts makes the same deploymentId verify as not existing.
		invoke(SPI + "testDeleteDeliveredArtifacts", "deploymentId", "plain1");
		info = ((IData[]) get(response(invoke(SPI + "testVerifyAssets", "id", "plain1"), "tns:VerifyAssetsResponse"), "tns:assetInfo"))[0];
		assertEquals(Boolean.FALSE, get(info, "exists"));
	}

	@Test
	void rollbackRestoresTheCheckpointedDeploymentAndDeleteCheckpointForgetsIt() throws Exception {
		String id = newId();
		deploy(id, "1", "bpmprocess", false);
		String acdl = Composites.acdl(id, "1", "bpmprocess", "true");
		// Checkpoint cpa only records the deployed version 1. Checkpoint cpb then deploys version
		// 2 so there is something to roll back.
		IData out = invoke(SPI + "testCheckpoint", "acdlFile", acdl, "processFile", Composites.zip(id, pkg, "1"), "checkpointId", "cpa", "deploy", "false");
		assertTrue(messages(response(out, "tns:CheckpointResponse")).contains("Checkpoint persisted"));
		invoke(SPI + "testCheckpoint", "acdlFile", Composites.acdl(id, "2", "bpmprocess", "true"), "processFile", Composites.zip(id, pkg, "2"),
				"checkpointId", "cpb", "deploy", "true");
		assertEquals("2", latestVersion(id));

		invoke(SPI + "testRollback", "checkpointId", "cpa");
		assertEquals("1", latestVersion(id));
		// The rollback also restores the model's package association for version 1.
		assertEquals(pkg, wm.designer.ModelerUtils.getPackageName(id, "1"));

		invoke(SPI + "testDeleteCheckpoint", "checkpointId", "cpa");
		// Deleting a checkpoint removes its directory under
		// packages/WmDesigner/replicate/checkpoint.
		assertFalse(new File("packages/WmDesigner/replicate/checkpoint/cpa").exists());
	}

	@Test
	void rollbackWithoutEarlierDeploymentDisablesTheModel() throws Exception {
		String id = newId();
		String acdl = Composites.acdl(id, "1", "bpmprocess", "true");
		String checkpointId = "cp" + System.nanoTime();
		// The checkpoint is taken before any version exists, so rolling back to it can only
		// disable the model deployed afterwards.
		invoke(SPI + "testCheckpoint", "acdlFile", acdl, "processFile", Composites.zip(id, pkg, "1"), "checkpointId", checkpointId, "deploy", "false");
		deploy(id, "1", "bpmprocess", false);
		assertEquals("1", enabled(id));
		IData out = activateCheckpoint(checkpointId);
		assertEquals(Boolean.TRUE, get(out, "successful"));
		assertEquals("0", enabled(id));
	}

	@Test
	void checkpointNameWithoutVersionIsRefused() throws Exception {
		IData checkpoint = pipeline("checkpointId", "cpx", "productNamespace", "BPM",
				"artifacts", new IData[] {pipeline("compositeName", "Sales_Order", "compositeType", "bpmprocess")});
		IData out = response(invoke(SPI + "Checkpoint", "tns:Checkpoint", checkpoint), "tns:CheckpointResponse");
		assertEquals(Boolean.FALSE, get(out, "successful"));
		assertTrue(messages(out).contains("ACDL file may need to be rebuilt"));

		new File("packages/WmDesigner/replicate/checkpoint").mkdirs();
		// A plain file already at the checkpoint path makes storing checkpoint cpfile fail.
		new File("packages/WmDesigner/replicate/checkpoint/cpfile").createNewFile();
		out = response(invoke(SPI + "Checkpoint", "tns:Checkpoint", pipeline("checkpointId", "cpfile", "productNamespace", "BPM",
				"artifacts", new IData[] {pipeline("compositeName", "Sales_Order.(1)", "compositeType", "bpmprocess")})), "tns:CheckpointResponse");
		assertEquals(Boolean.FALSE, get(out, "successful"));
		assertTrue(messages(out).contains("Cannot store checkpoint cpfile"), messages(out));
	}

	@Test
	void deleteAssetsDisablesEnabledModelsAndWarnsOnDisabledOnes() throws Exception {
		String id = newId();
		deploy(id, "1", "bpmprocess", false);
		// The second model's id extends the first, so the test checks that deleting one id leaves
		// an id with the same prefix enabled.
		deploy(id + "2", "1", "bpmprocess", false);
		IData out = response(invoke(SPI + "testDeleteAssets", "id", id), "tns:DeleteAssetsResponse");
		// The message joins "Deactivated" and the id without a space.
		assertTrue(messages(out).contains("Deactivated" + id));
		assertEquals("0", enabled(id));
		assertEquals("1", enabled(id + "2"));
		// Deleting an already disabled model gives a warning message instead of a second
		// deactivation.
		out = response(invoke(SPI + "testDeleteAssets", "id", id), "tns:DeleteAssetsResponse");
		assertTrue(messages(out).contains("Model already disabled " + id));
		out = response(invoke(SPI + "testDeleteAssets", "id", "Nothing/Like" + System.nanoTime()), "tns:DeleteAssetsResponse");
		assertEquals(Boolean.FALSE, get(out, "successful"));
	}

	@Test
	void assetReferencesOfADeployedModelAndOfADeployment() throws Exception {
		String id = newId();
		deploy(id, "3", "bpmprocess", false);
		// A deployed model is looked up as "id:version". The single referenced object is the
		// deps.flow:run flow service on server Default, with one message and no top-level
		// objectKey.
		IData result = response(response(invoke(SPI + "testGetAssetReferences", "id", id + ":3"), "results"), "tns:GetAssetReferencesResponse");
		IData[] objects = (IData[]) get(result, "objects");
		assertEquals(1, objects.length);
		IData key = (IData) get(objects[0], "objectKey");
		assertEquals("deps.flow:run", get(key, "name"));
		assertEquals("FlowService", get(key, "type"));
		assertEquals("Default", get(objects[0], "serverIdentifier"));
		assertEquals(1, ((IData[]) get(result, "messages")).length);
		assertNull(get(result, "objectKey"));

		invoke(SPI + "testDeliverArtifacts", "acdlFile", Composites.acdl(id, "3", "bpmprocess", "true"),
				"processFile", Composites.zip(id, pkg, "3"), "deploymentId", "refs1");
		// Looked up by deploymentId, the references come back as assetReferences naming the
		// referenced service and the composite's id as assetName.
		result = response(response(invoke(SPI + "testGetAssetReferences", "id", "refs1"), "results"), "tns:GetAssetReferencesResponse");
		IData reference = ((IData[]) get(result, "assetReferences"))[0];
		assertEquals("orders.flow:receive", get(reference, "id"));
		assertEquals(id, get(reference, "assetName"));
	}
}
