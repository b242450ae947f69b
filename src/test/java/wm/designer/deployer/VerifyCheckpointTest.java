/*
 * Verifies a stored checkpoint through testVerifyAssets in a host where no ActivateCheckpoint has
 * run, reusing SpiImplTest's static helpers. A model is deployed, checkpointed and then disabled
 * with deleteAssets. Verification must find the checkpoint without scanning a package, and must
 * leave the model disabled and its TRACKINGENABLED column unchanged.
 */
package wm.designer.deployer;

import static host.HostSession.get;
import static host.HostSession.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wm.data.IData;

import org.junit.jupiter.api.Test;

/** In a host of its own (surefire forks a JVM per class): no ActivateCheckpoint has run before. */
class VerifyCheckpointTest {
	@Test
	void verifyingACheckpointFindsItAndLeavesADisabledModelAsItIs() throws Exception {
		// SpiImplTest's @BeforeAll runs only for that class, so its setUp is called directly here.
		SpiImplTest.setUp();
		String id = "V" + System.nanoTime() + "/Flow";
		SpiImplTest.deploy(id, "1", "bpmprocess", false);
		String checkpointId = SpiImplTest.checkpoint("bpmprocess", id);
		invoke(SpiImplTest.SPI + "testDeleteAssets", "id", id);
		// The tracking column is read before verification so it can be compared afterwards.
		String tracking = host.Models.column(id, "1", "TRACKINGENABLED");
		String log = host.HostSession.captured(false, () -> {
			IData response = (IData) get(invoke(SpiImplTest.SPI + "testVerifyAssets", "id", checkpointId, "type", "checkpoint"), "tns:VerifyAssetsResponse");
			assertEquals(Boolean.TRUE, get(((IData[]) get(response, "tns:assetInfo"))[0], "exists"));
		});
		assertFalse(log.contains("scanPackage"), log);
		assertEquals("0", SpiImplTest.enabled(id));
		assertEquals(tracking, host.Models.column(id, "1", "TRACKINGENABLED"));
	}
}
