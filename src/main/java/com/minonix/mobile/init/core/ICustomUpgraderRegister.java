/*
 * Returns a map from a target version string to its upgrader, built with the given Context.
 */
package com.minonix.mobile.init.core;

import android.content.Context;

import java.util.Map;

/**
 * Names the custom upgraders of a site, keyed by the version they update to.
 */
public interface ICustomUpgraderRegister {

	Map<String, ICustomUpgrader> getCustomUpgraders(Context context);
}
