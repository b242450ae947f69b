// Replacement for the process model library: the run-time options of a process model.
package com.webmethods.process.model;

import java.util.List;

public interface IBusinessProcessConfig {
	int getMinimumLoggingLevel();

	/** One "stepId:label:true" entry for each step enabled for resubmission. */
	List<String> getStepsEnabledForResubmitInTarget();
}
