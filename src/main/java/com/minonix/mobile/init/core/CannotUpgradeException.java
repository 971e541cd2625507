/*
 * A checked exception with a fixed message and no fields, thrown through IUpgrader.upgrade and
 * UpgraderChain.doUpgrade.
 */
package com.minonix.mobile.init.core;

/**
 * The stored version is older than every registered step, so the data must be built again.
 */
public class CannotUpgradeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CannotUpgradeException() {
		super("no upgrade path from the stored version");
	}
}
