// Replacement for the deployer's artifact store: artifacts kept by deployment id and by checkpoint id.
package com.softwareag.deployer.common.persistence;

import java.util.List;

public interface PersistenceManager {
	void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts) throws PersistenceException;
	List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException;
	void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException;
	void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts) throws PersistenceException;
	List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException;
	void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException;
}
