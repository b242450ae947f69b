/*
 * Tests the utility services against the host's configuration. Covered are record key collation,
 * alias and task-client connection details, bundle messages, the session user, database pool info,
 * logical server name checks and the calendar list. Most checks build a pipeline, invoke the
 * service and read named outputs. getDbInfo is called directly so the caller's own pipeline can be
 * inspected after it throws.
 */
package wm.administrator;

import static host.HostSession.get;
import static host.HostSession.invoke;
import static host.HostSession.pipeline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class UtilTest {
	/**
	 * Renders a record as space-separated "key=value" pairs in cursor order, so a string
	 * comparison checks both the key order and that each value stayed with its key.
	 */
	private static String keys(IData record) {
		StringBuilder sb = new StringBuilder();
		IDataCursor c = record.getCursor();
		while (c.next()) {
			sb.append(c.getKey()).append('=').append(c.getValue()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void collateRecordKeysSortsKeysWithTheirValues() throws Exception {
		IData record = pipeline("pear", "1", "Apple", "2", "zebra", "3", "banana", "4");
		IData out = invoke("wm.administrator.util:collateRecordKeys", "record", record);
		// Each value moves with its key: pear keeps 1 and banana keeps 4 after sorting.
		assertEquals("Apple=2 banana=4 pear=1 zebra=3", keys((IData) get(out, "collatedRecord")));
		// Without collateInPlace, the input record keeps its original order.
		assertEquals("pear=1 Apple=2 zebra=3 banana=4", keys(record));
		// With collateInPlace "true", the given record itself is reordered and no collatedRecord
		// output is returned.
		out = invoke("wm.administrator.util:collateRecordKeys", "record", record, "collateInPlace", "true");
		assertEquals("Apple=2 banana=4 pear=1 zebra=3", keys(record));
		assertSame(null, get(out, "collatedRecord"));
	}

	@Test
	void aliasInfoGivesPortAsTextAndFormattedTimeout() throws Exception {
		IData out = invoke("wm.administrator.util:getAliasInfo", "alias", "central");
		// The port comes back as text. A fractional timeout keeps its decimals ("12.5"), while a
		// whole one has none ("30").
		assertEquals("5556", get(out, "port"));
		assertEquals("12.5", get(out, "timeout"));
		assertEquals("localhost", get(out, "host"));
		assertEquals("30", get(invoke("wm.administrator.util:getAliasInfo", "alias", "local"), "timeout"));
		// An alias that is not configured makes the service throw.
		assertThrows(ServiceException.class, () -> invoke("wm.administrator.util:getAliasInfo", "alias", "nowhere"));
	}

	@Test
	void aliasMwsInfoResolvesTheTaskClientUrl() throws Exception {
		IData out = invoke("wm.administrator.util:getAliasMWSInfo");
		// The task client host must be the local machine's IP address rather than a host name.
		assertEquals(InetAddress.getLocalHost().getHostAddress(), get(out, "host"));
		assertEquals("8585", get(out, "port"));
		assertEquals("Administrator", get(out, "user"));
		assertEquals("taskpass", get(out, "pass"));
	}

	@Test
	void bundleMessageFormatsItsArgumentsAndReportsUnknownKeys() throws Exception {
		// The values array fills the message placeholders in order: "Default" first, then "local".
		IData out = invoke("wm.administrator.util:getBundleMessage", "key", "logicalServer.added", "values", new String[] {"Default", "local"});
		assertEquals("Logical server Default added for the remote server local.", get(out, "message"));
		out = invoke("wm.administrator.util:getBundleMessage", "key", "no.such.key");
		// An unknown key does not throw; the message instead contains the missing key.
		assertTrue(((String) get(out, "message")).contains("no.such.key"));
	}

	@Test
	void currentUserIsTheSessionUser() throws Exception {
		assertEquals("Administrator", get(invoke("wm.administrator.util:getCurrentUser"), "currentUsername"));
	}

	@Test
	void dbInfoReadsTheFunctionPoolAndFailsOnAnUnknownFunction() throws Exception {
		IData out = invoke("wm.administrator.util:getDbInfo", "functionName", "ProcessAudit");
		assertEquals(Boolean.TRUE, get(out, "status"));
		assertEquals("MySQL Database Java Connector Driver", get(out, "driver"));
		assertEquals("processaudit", get(out, "userName"));
		assertTrue(((String) get(out, "url")).startsWith("jdbc:mysql://localhost"));
		IData in = pipeline("functionName", "Unknown");
		// Invoking with the caller's own pipeline, in, lets the test read the status written
		// before the throw. invoke would build a fresh pipeline that is then lost.
		assertThrows(ServiceException.class, () -> com.wm.app.b2b.server.Service.doInvoke("wm.administrator.util", "getDbInfo", in));
		assertEquals(Boolean.FALSE, get(in, "status"));
		assertFalse(util.isPostgresqlDB());
	}

	@Test
	void logicalServerNamesMustBeAsciiWithoutListedCharacters() throws Exception {
		// An underscore is accepted, while a hyphen or a non-ASCII letter makes the name invalid.
		// The status is returned as text.
		assertEquals("true", get(invoke("wm.administrator.util:isLogicalServerNameValid", "name", "Server_1"), "status"));
		assertEquals("false", get(invoke("wm.administrator.util:isLogicalServerNameValid", "name", "Server-1"), "status"));
		assertEquals("false", get(invoke("wm.administrator.util:isLogicalServerNameValid", "name", "S\u00e9rver"), "status"));
	}

	@Test
	void calendarListGivesTheCorporateCalendars() throws Exception {
		IData out = invoke("wm.administrator.util:getCalendarList");
		IData[] list = (IData[]) get(out, "AliasList");
		// Two calendars are configured, and Workdays comes second in the list.
		assertEquals(2, list.length);
		assertEquals("Workdays", get(list[1], "CalendarAlias"));
		assertEquals(Boolean.TRUE, get(out, "status"));
	}
}
