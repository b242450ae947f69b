// Replacement for the deployer's artifact store: a failure to store or read artifacts.
package com.softwareag.deployer.common.persistence;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
