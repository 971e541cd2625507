/*
 * doUpgrade reads the static Upgrader.regs and Upgrader.initer, runs the step at index, and gives
 * it a chain one index lower.
 */
package com.minonix.mobile.init.core;

/**
 * The registered step at index, with the steps below it as its own chain.
 */
public class UpgraderChain {

	private int index;

	public UpgraderChain(int index) {
		this.index = index;
	}

	public void doUpgrade() throws CannotUpgradeException {
		UpgraderReg reg = Upgrader.regs[index];
		// Index 0 gets null, so the lowest step has nothing below it to call.
		reg.getUpgrader().upgrade(reg.getUpdateForVersion(), reg.getNewVersion(), Upgrader.initer,
				index > 0 ? new UpgraderChain(index - 1) : null);
	}
}
