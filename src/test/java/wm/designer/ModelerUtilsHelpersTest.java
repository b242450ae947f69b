/*
 * Checks the smaller ModelerUtils helpers: TN document ids with their static per-server cache, the
 * eform repository file, logical server lookups, debug printing of IData and Table, property array
 * searches, host resolution and the current date string. Two logical servers are registered once
 * in @BeforeAll. The TN test clears the cache through reflection, so its log assertions do not
 * depend on which tests ran before it.
 */
package wm.designer;

import static host.HostSession.captured;
import static host.HostSession.get;
import static host.HostSession.invoke;
import static host.HostSession.pipeline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.util.Table;
import com.wm.util.Values;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.designer.model.LogicalServer;

class ModelerUtilsHelpersTest {
	@BeforeAll
	static void logicalServers() throws Exception {
		// One IS server mapped to "central" and one TN server mapped to "local". Only the IS one
		// later yields a server alias.
		invoke("wm.administrator.user:addLogicalServer", "name", "Helpers IS", "type", "IS", "physicalServer", "central");
		invoke("wm.administrator.user:addLogicalServer", "name", "Helpers TN", "type", "TN", "physicalServer", "local");
	}

	/**
	 * Sets the private static tnData to null, so the next getTNDocId must export the data again
	 * and log a remote invoke.
	 */
	private static void resetTnCache() throws Exception {
		Field field = ModelerUtils.class.getDeclaredField("tnData");
		field.setAccessible(true);
		field.set(null, null);
	}

	@Test
	void tnDocIdIsExportedLocallyOrRemotelyAndCachedForItsServer() throws Exception {
		resetTnCache();
		// The first lookup on "local" triggers the remote exportData invoke. The next lookup on
		// the same server, for an unknown type, returns null without a second invoke, showing that
		// the exported data is reused for that server.
		String log = captured(false, () -> assertEquals("4e5f6a7b", ModelerUtils.getTNDocId("local", "Invoice")));
		assertTrue(log.contains("remote invoke of wm.tn.admin:exportData on local"), log);
		log = captured(false, () -> assertNull(ModelerUtils.getTNDocId("local", "Unknown Type")));
		assertFalse(log.contains("remote invoke"), log);

		// The design server alias returns its id without any remote invoke in the log.
		log = captured(false, () -> assertEquals("0a1b2c3d", ModelerUtils.getTNDocId("An_Alias_for_Design_Server", "Purchase Order")));
		assertFalse(log.contains("remote invoke"), log);
		assertNull(ModelerUtils.getTNDocId("nowhere", "Invoice"));
	}

	@Test
	void eformRepositoryManagerWritesTheJcrFileOrGivesTheError() throws Exception {
		// An empty string means success. The file is named from the friendlyName "Forms" plus
		// ".JCR" under packages/WmPRT/config, not from the first argument.
		assertEquals("", ModelerUtils.eformRepositoryManager("forms.jcr", "Forms", "localhost", "8080", "/repo", "admin", "pw", "/listen", "/templates"));
		String jcr = new String(Files.readAllBytes(new File("packages/WmPRT/config/Forms.JCR").toPath()));
		assertTrue(jcr.contains("<value name=\"host\">localhost</value>"), jcr);
		// A null friendlyName comes back as error text in the returned string rather than as a
		// thrown exception.
		assertTrue(ModelerUtils.eformRepositoryManager("none.jcr", null, "h", "1", "p", "l", "pw", "a", "b").contains("friendlyName is required"));
	}

	@Test
	void logicalServersAreLookedUpByName() throws Exception {
		LogicalServer server = ModelerUtils.getLogicalServerFromName("Helpers IS");
		assertEquals("central", server.getPhysicalAlias());
		assertEquals("IS", server.getType());
		assertNull(ModelerUtils.getLogicalServerFromName("No Such Server"));
		// An unknown name gives null, but a blank name throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ModelerUtils.getLogicalServerFromName(" "));
		assertEquals("central", ModelerUtils.getServerAliasForLogicalServer("Helpers IS"));
		// The TN server gets no alias even though it has the physical server "local"; an empty
		// name also gives null here rather than throwing.
		assertNull(ModelerUtils.getServerAliasForLogicalServer("Helpers TN"));
		assertNull(ModelerUtils.getServerAliasForLogicalServer("No Such Server"));
		assertNull(ModelerUtils.getServerAliasForLogicalServer(""));
	}

	@Test
	void printIDataAndPrintTableShowNestedValues() throws Exception {
		// The objectData entry is expected to print only "has value: true" and never its text,
		// while the null entry prints as "<null>" and the array prints its items joined by " | ".
		IData data = pipeline("name", "x", "nested", pipeline("inner", "y"), "list", new String[] {"a", "b"},
				"objectData", "secret", "none", null);
		String out = captured(true, () -> ModelerUtils.printIData(data, 0, "title"));
		assertTrue(out.contains(">>> printIData: title"));
		assertTrue(out.contains(">   inner"));
		assertTrue(out.contains("a | b"));
		assertTrue(out.contains("has value: true"));
		assertFalse(out.contains("secret"));
		assertTrue(out.contains(": <null>"));

		// Row 0 fills only "id" and row 1 is empty, so the output shows "<null>" for the missing
		// column and "**no values**" for every column of the empty row. Each value is followed by
		// its class name.
		Table table = new Table(new String[] {"id", "label"});
		Values row = new Values();
		row.put("id", "7");
		table.addRow(row);
		table.addRow(new Values());
		out = captured(true, () -> ModelerUtils.printTable(table, 0, "t"));
		assertTrue(out.contains("2 cols, 2 rows"));
		assertTrue(out.contains("row[0]=[0]7 (java.lang.String),[1]<null>"));
		assertTrue(out.contains("row[1]=[0]**no values**[1]**no values**"));
	}

	@Test
	void valuesAreFoundInPropertyArrays() {
		IData[] props = {pipeline("key", "executionEnabled", "value", "true"), pipeline("key", "loggingLevel", "value", "3")};
		assertTrue(ModelerUtils.FindValueInIDataArray(props, "executionEnabled"));
		assertFalse(ModelerUtils.FindValueInIDataArray(props, "trackingEnabled"));
		// An entry without a key is skipped rather than failing the search, and a key that is not
		// found gives "" instead of null.
		IData[] withoutKey = {pipeline("value", "x"), props[1]};
		assertEquals("3", ModelerUtils.FindStringValueInIDataArray(withoutKey, "loggingLevel"));
		assertEquals("", ModelerUtils.FindStringValueInIDataArray(withoutKey, "missing"));
	}

	@Test
	void smallHelpers() throws Exception {
		// localhost resolves to this machine's IP address, while another host name is returned
		// unchanged.
		assertEquals(InetAddress.getLocalHost().getHostAddress(), ModelerUtils.resolveHost("https://localhost"));
		assertEquals("example.org", ModelerUtils.resolveHost("http://example.org"));
		// The date is UTC ISO-8601 with milliseconds and a trailing Z.
		assertTrue(ModelerUtils.getISO8601CurrentDate().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
		IData[] array = ModelerUtils.listToIDataArray(Arrays.asList(pipeline("a", "1"), pipeline("b", "2")));
		assertEquals("2", get(array[1], "b"));
	}
}
