/*
 * Each turn, and the final afterLoop call, runs on a newly started thread, so the block's methods
 * may run on different threads. If loop never calls continueLoop, no further turn runs and
 * afterLoop is never called.
 */
package com.minonix.iportal.service;

/**
 * An asynchronous while loop on a worker thread: while testCondition() holds, loop() runs, and the
 * next turn starts only when the block calls continueLoop() (it may do so later, from a callback).
 * afterLoop() runs once the condition fails.
 */
public class Looper {
	private final LoopBlock block;

	private Looper(LoopBlock block) {
		this.block = block;
	}

	public static void doWhile(LoopBlock block) {
		new Looper(block).continueLoop();
	}

	/**
	 * Every call starts exactly one more thread that tests the condition again.
	 */
	public void continueLoop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (block.testCondition()) {
					block.loop(Looper.this);
				} else {
					block.afterLoop();
				}
			}
		}).start();
	}

	public static abstract class LoopBlock {
		public abstract boolean testCondition();

		public abstract void loop(Looper looper);

		public abstract void afterLoop();
	}
}
