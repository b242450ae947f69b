/*
 * Tests the administrator services through host session calls. Initialization must set up the
 * users, groups and ACLs, remove the simulation service folder, and create the Default logical
 * server. Adding the default server alone must give it its description. Logical servers stored
 * under one name must replace each other and be found by key prefix.
 */
package wm.administrator;

import static host.HostSession.get;
import static host.HostSession.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AdminTest {
	@Test
	void initializeSetsUpUsersAclsLogicalServerAndDropsSimulation() throws Exception {
		// Initialization runs twice, so the checks below show that the state after a repeated run
		// is still correct.
		invoke("wm.administrator.admin:initialize");
		invoke("wm.administrator.admin:initialize");
		assertTrue(UserManager.getGroup("CentralAdministrators").getMembers().contains("Central"));
		// The password is a private field, so reflection is used to check that the stored value is
		// not the literal "manage".
		Field password = User.class.getDeclaredField("password");
		password.setAccessible(true);
		assertNotEquals("manage", password.get(UserManager.getUser("Central")));
		assertTrue(UserManager.getGroup("CentralUsers").getMembers().isEmpty());
		// The allowed lists are compared as ordered lists, so the order the ACL returns matters.
		assertEquals(Arrays.asList("Administrators", "CentralAdministrators", "SimulationUsers"),
				ACLManager.getGroup("SimulationUsers").getAllowed());
		assertEquals(Arrays.asList("Administrators", "CentralAdministrators", "CentralUsers"),
				ACLManager.getGroup("CentralUsers").getAllowed());
		String manifest = new String(Files.readAllBytes(new File("packages/WmDesigner/manifest.v3").toPath()));
		assertFalse(manifest.contains("fitDistribution"));
		assertTrue(manifest.contains("<value name=\"version\">"));
		assertFalse(new File("packages/WmDesigner/ns/wm/designer/sim").exists());
		// The Default logical server must point at the physical alias "local" with type IS.
		IData ls = (IData) get(invoke("wm.administrator.user:getLogicalServer", "serverName", "Default"), "logicalServer");
		assertEquals("local", get(ls, "physicalServer"));
		assertEquals("IS", get(ls, "type"));
	}

	@Test
	void addDefaultLogicalServerOnItsOwn() throws Exception {
		invoke("wm.administrator.admin:addDefaultLogicalServer");
		IData ls = (IData) get(invoke("wm.administrator.user:getLogicalServer", "serverName", "Default"), "logicalServer");
		assertEquals("localhost", get(ls, "description"));
	}

	@Test
	void logicalServersAreReplacedByNameAndListedByPrefix() throws Exception {
		// The second add uses the same name, so it must replace the first: the later type and
		// physical server are what is read back.
		invoke("wm.administrator.user:addLogicalServer", "name", "Orders", "type", "IS", "physicalServer", "local");
		invoke("wm.administrator.user:addLogicalServer", "name", "Orders", "type", "TN", "physicalServer", "central");
		IData ls = (IData) get(invoke("wm.administrator.user:getLogicalServer", "serverName", "Orders"), "logicalServer");
		assertEquals("central", get(ls, "physicalServer"));
		assertEquals("TN", get(ls, "type"));
		// An unknown name yields no logicalServer key at all.
		assertNull(get(invoke("wm.administrator.user:getLogicalServer", "serverName", "Nobody"), "logicalServer"));
		// The partial prefix "LogicalServer.Ord" must match exactly one key. This shows that
		// matching is by leading text, so Default is not listed.
		String[] keys = (String[]) get(invoke("wm.administrator.repo:getKeys", "type", "LogicalServer.Ord"), "keys");
		assertArrayEquals(new String[] {"LogicalServer.Orders"}, keys);
		// A prefix with no matches returns an empty array, not null.
		assertEquals(0, ((String[]) get(invoke("wm.administrator.repo:getKeys", "type", "Other."), "keys")).length);
	}
}
