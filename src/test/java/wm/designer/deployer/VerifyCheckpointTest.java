package wm.designer.deployer;

import static host.HostSession.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** In a host of its own (surefire forks a JVM per class): no ActivateCheckpoint has run before. */
class VerifyCheckpointTest {
	@Test
	void verifyingACheckpointLeavesADisabledModelAsItIs() throws Exception {
		SpiImplTest.setUp();
		String id = "V" + System.nanoTime() + "/Flow";
		SpiImplTest.deploy(id, "1", "bpmprocess", false);
		String checkpointId = SpiImplTest.checkpoint("bpmprocess", id);
		invoke(SpiImplTest.SPI + "testDeleteAssets", "id", id);
		String tracking = host.Models.column(id, "1", "TRACKINGENABLED");
		invoke(SpiImplTest.SPI + "testVerifyAssets", "id", checkpointId, "type", "checkpoint");
		assertEquals("0", SpiImplTest.enabled(id));
		assertEquals(tracking, host.Models.column(id, "1", "TRACKINGENABLED"));
	}
}
