/*
 * A subclass supplies where versions are kept and what doInit builds. init runs the build, then
 * saves getNewVersion, so the version is written only after a build that returned normally.
 */
package com.minonix.mobile.init.core;

/**
 * Keeps the version of the stored data and builds it from scratch on a fresh install.
 */
public abstract class AbstractInitializer {

	public abstract String getNewVersion();

	public abstract String getOldVersion();

	public abstract void saveVersion(String newVersion);

	protected abstract void doInit();

	/**
	 * Builds the data, then stores the new version. A build that fails stores no version, so the
	 * next start builds again.
	 */
	public void init() {
		try {
			doInit();
		} catch (RuntimeException e) {
			// Only RuntimeException is caught and printed; an Error still propagates out of init.
			e.printStackTrace();
			return;
		}
		saveVersion(getNewVersion());
	}
}
