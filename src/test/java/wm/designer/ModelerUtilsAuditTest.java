/*
 * Tests ModelerUtils helpers against one process model that deployModel deploys once for the whole
 * class. That setup adds the Default logical server, creates a freshly named package, writes
 * version 4 of a model and scans the package into the audit database. The tests then check id
 * parsing, the execution and tracking flags, receipt lookups, and which scan and refresh calls a
 * run writes to standard error. They share that deployed state, and the flag test leaves the flags
 * changed.
 */
package wm.designer;

import static host.HostSession.get;
import static host.HostSession.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webmethods.process.model.impl.BusinessProcessDiagram;

import java.util.Arrays;
import java.util.Collections;

import host.Models;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModelerUtilsAuditTest {
	static String pkg;
	static String id;

	@BeforeAll
	static void deployModel() throws Exception {
		// The model's steps name the logical server "Default", so it must exist before the package
		// is scanned.
		invoke("wm.administrator.admin:addDefaultLogicalServer");
		pkg = Models.newPackage("Utils");
		// The id is project/name, and matches the project "U"+pkg and name "Order" passed to
		// Models.model.
		id = "U" + pkg + "/Order";
		Models.model(pkg, "U" + pkg, "Order", "4", false);
		invoke("wm.designer.metadata.PackageAccess:scanAndUpload", "package", pkg);
	}

	/**
	 * No version is passed, so isProcessEnabled falls back to the latest deployed version, which
	 * is 4.
	 */
	private static String enabled() throws Exception {
		return (String) get(invoke("wm.designer.metadata.AuditLogAccess:isProcessEnabled", "procID", id), "enabled");
	}

	@Test
	void parseIdLooksUpTheLatestVersionWhenNoneIsGiven() {
		// An explicit version is kept even though 7 was never deployed. Without one, the latest,
		// 4, is looked up, and null gives two empty strings.
		assertArrayEquals(new String[] {id, "7"}, ModelerUtils.parseIdAsKeyAndVersion(id + ":7"));
		assertArrayEquals(new String[] {id, "4"}, ModelerUtils.parseIdAsKeyAndVersion(id));
		assertArrayEquals(new String[] {"", ""}, ModelerUtils.parseIdAsKeyAndVersion(null));
	}

	@Test
	void executionAndTrackingFlagsFollowTheHelpers() throws Exception {
		ModelerUtils.ModelEnableOrDisable(false, id, "4");
		assertEquals("0", enabled());
		ModelerUtils.ModelEnableOrDisable(true, id, "4");
		assertEquals("1", enabled());
		BusinessProcessDiagram bpd = new BusinessProcessDiagram();
		bpd.loadXmlInputStream(new java.io.ByteArrayInputStream(Models.processXml(id, pkg, "4", "Default").getBytes("UTF-8")));
		// The version comes from the loaded diagram, which is 4 in the generated XML.
		ModelerUtils.setProcessExecutionEnabled(bpd, null, false);
		assertEquals("0", enabled());
		ModelerUtils.setProcessTrackingEnabled(bpd, null, false);
		// The tracking flag is read straight from the audit table column.
		assertEquals("0", Models.column(id, "4", "TRACKINGENABLED"));
		ModelerUtils.TrackingEnableOrDisable(true, id, "4");
		assertEquals("1", Models.column(id, "4", "TRACKINGENABLED"));

		// A process id with no deployment must make both setters throw.
		bpd.setProcessId(id + "Missing");
		Exception e = assertThrows(Exception.class, () -> ModelerUtils.setProcessExecutionEnabled(bpd, null, true));
		assertTrue(e.getMessage().contains("No deployed process model"));
		assertThrows(Exception.class, () -> ModelerUtils.setProcessTrackingEnabled(bpd, null, true));
	}

	@Test
	void receiptGivesPackageAndAliases() throws Exception {
		assertEquals(pkg, ModelerUtils.getPackageName(id, "4"));
		// "local" is the physical alias behind the Default logical server named in the receipt.
		assertEquals(Arrays.asList("local"), ModelerUtils.getServerAliasForProcess(id, "4"));
		// Version 5 has no receipt, so the package is null and the alias list is empty rather than
		// null.
		assertNull(ModelerUtils.getPackageName(id, "5"));
		assertEquals(Collections.emptyList(), ModelerUtils.getServerAliasForProcess(id, "5"));
	}

	@Test
	void scanAndRefreshRunOnEachAliasThenLocally() throws Exception {
		String text = host.HostSession.captured(false, () -> {
			ModelerUtils.scanPackage(null, id, "4");
			// The QoS change is passed under the key "wm.prt.model:QoSChange" as a nested pipeline
			// holding ModelID and ModelVersion.
			invoke("wm.prt.monitor:changeModelQoS", "wm.prt.model:QoSChange", host.HostSession.pipeline("ModelID", id, "ModelVersion", "4"));
			ModelerUtils.refreshQoS(id, "4");
		});
		assertTrue(text.contains("remote invoke of pub.prt.admin:scanPackage on local"), text);
		// The first and last positions differ only if the "scanned" line appears at least twice,
		// so the package was scanned more than once.
		assertTrue(text.indexOf("package " + pkg + " scanned") < text.lastIndexOf("package " + pkg + " scanned"), text);
		assertTrue(text.contains("remote invoke of wm.prt.monitor:refreshModelQoS on local"), text);
	}
}
