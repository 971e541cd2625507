/*
 * Each step gets its registration's two versions, the shared initializer, and a chain that is null
 * for the lowest step.
 */
package com.minonix.mobile.init.core;

/**
 * One upgrade step: moves the stored data from updateForVer to newVersion, running the steps
 * below it through chain first when the stored version is older.
 */
public interface IUpgrader {

	void upgrade(String updateForVer, String newVersion, AbstractInitializer initializer,
			UpgraderChain chain) throws CannotUpgradeException;
}
