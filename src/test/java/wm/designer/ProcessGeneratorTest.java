/*
 * Runs the ProcessGenerator services on a config pipeline that lists two processes, each with its
 * logical servers. The tests then read generation.log in the config's logDir. config writes the
 * Order model next to the logs directory, while the caller passes the Invoice path, so that file
 * can be present or missing. The same config also goes through the file-based entry point after
 * being encoded as IData XML.
 */
package wm.designer;

import static host.HostSession.invoke;
import static host.HostSession.pipeline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ProcessGeneratorTest {
	private static IData server(String name, String port, String ssl) {
		// Builds one IntegrationServer entry. Name is the logical server name that the log line
		// reports.
		return pipeline("Name", name, "Host", "localhost", "Port", port, "UserID", "Administrator", "Pwd", "manage", "UseSSL", ssl);
	}

	private static IData config(File logDir, String secondFile) throws Exception {
		// Model files sit in the parent of logDir, beside the logs directory.
		File order = new File(logDir.getParentFile(), "Order.process");
		order.getParentFile().mkdirs();
		Files.write(order.toPath(), host.Models.processXml("Gen/Order", "Orders", "1", "Default").getBytes());
		IData first = pipeline("ProcessName", "Order", "ProcessProject", "Gen", "ProcessFile", order.getPath(),
				"IntegrationServer", new IData[] {server("Default", "5555", "false"), server("Backup", "5556", "TRUE")});
		IData second = pipeline("ProcessName", "Invoice", "ProcessProject", "Gen", "ProcessFile", secondFile,
				"IntegrationServer", new IData[] {server("Default", "5555", "false")});
		return pipeline("logDir", logDir.getPath(), "Processes", pipeline("Process", new IData[] {first, second}));
	}

	private static String log(File logDir) throws Exception {
		return new String(Files.readAllBytes(new File(logDir, "generation.log").toPath()));
	}

	@Test
	void generateProcessLogsEachLogicalServerOfEachProcess() throws Exception {
		File logDir = new File("gen" + System.nanoTime() + "/logs");
		File invoice = new File(logDir.getParentFile(), "Invoice.process");
		IData config = config(logDir, invoice.getPath());
		// The config holds only the Invoice path, so the file just has to exist before the service
		// runs.
		Files.write(invoice.toPath(), host.Models.processXml("Gen/Invoice", "Orders", "2", "Default").getBytes());
		assertEquals("Success", host.HostSession.get(invoke("wm.designer.ProcessGenerator:generateProcess", "ProcessConfig", config), "message"));
		String log = log(logDir);
		// Both models name the logical server "Default", so that server gets the 2 steps and
		// Backup gets 0.
		assertTrue(log.contains("generated 2 steps for logical server Default at localhost:5555 as Administrator with password, SSL false"), log);
		assertTrue(log.contains("generated 0 steps for logical server Backup at localhost:5556 as Administrator with password, SSL true"), log);
		assertTrue(log.contains("process Gen/Invoice (Gen/Invoice version 2, 2 steps)"), log);

		File configFile = new File(logDir.getParentFile(), "config.xml");
		// The config is wrapped under ProcessConfig, as generateProcess receives it, before being
		// encoded to XML.
		Files.write(configFile.toPath(), new IDataXMLCoder().encodeToBytes(pipeline("ProcessConfig", config)));
		// Deleting the log first means the later assertion shows that generateProcessFromFile
		// wrote it again.
		new File(logDir, "generation.log").delete();
		invoke("wm.designer.ProcessGenerator:generateProcessFromFile", "configFile", configFile.getPath());
		assertTrue(log(logDir).contains("process Gen/Invoice (Gen/Invoice version 2, 2 steps)"));
	}

	@Test
	void missingProcessFileFails() throws Exception {
		File logDir = new File("gen" + System.nanoTime() + "/logs");
		IData config = config(logDir, "no/such.process");
		// The missing Invoice model makes the whole service throw ServiceException, with the
		// missing path in the message.
		ServiceException e = assertThrows(ServiceException.class, () -> invoke("wm.designer.ProcessGenerator:generateProcess", "ProcessConfig", config));
		assertTrue(e.getMessage().contains("no/such.process"));
	}
}
