/*
 * It gets only a Context and returns nothing; its version comes from its key in the register's
 * map.
 */
package com.minonix.mobile.init.core;

import android.content.Context;

/**
 * A site specific update that runs after the standard patch of the version it is registered for.
 */
public interface ICustomUpgrader {

	void doUpdate(Context context);
}
