/*
 * A stack of Screens mirrors the app's back stack, with each Screen wrapping a Robolectric
 * ActivityController. Each step advances the main looper 100 ms and sleeps 20 ms of real time for
 * background threads, then idles again. It then calls follow, which turns started activities into
 * new or brought-back screens, removes finished ones and delivers results, and print, which writes
 * whatever changed. Tests call launch, then click, type, run or runUntil, all on the test thread.
 */
package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the app the way a device does: starts WelcomeActivity, lets the clock and the background
 * threads run, builds each activity the app starts, hands results back to the caller of
 * startActivityForResult, and prints each screen it reaches (activity and visible texts).
 */
public class AppDriver {
	/**
	 * stopped records whether the controller was paused and stopped, so no lifecycle call is made
	 * twice; caller is the screen owed a result.
	 */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Screen caller;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, Intent intent, Screen caller) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
		}
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	/** The intents the app started for other apps (installer, uninstaller, another package's screen, ...), in order. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final PrintStream out;
	/**
	 * The last activity, dialog, texts and toast printed; print writes only when one of them
	 * changes.
	 */
	private Activity printed;
	private Dialog printedDialog;
	private CharSequence printedToast;
	private List<String> printedTexts;

	public AppDriver(PrintStream out) {
		this.out = out;
	}

	public Activity launch() {
		// open uses only the class name. Later starts are compared against the application's own
		// package name.
		open(new Intent().setClassName("com.minonix.jxt.nfls.teacher", WelcomeActivity.class.getName()), null);
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Lets the app run for the given time of its clock; the background threads run meanwhile. */
	public void run(long millis) {
		// Example: run(250) steps at t = 0, 100 and 200, advancing the clock 300 ms.
		for (long t = 0; t < millis; t += 100) {
			step();
		}
	}

	/** Runs the app until the condition holds, at most timeoutMillis of real time. */
	public void runUntil(String what, Condition condition, long timeoutMillis) {
		// The limit is in real time, not the app's clock; every step sleeps at least 20 ms.
		long end = System.currentTimeMillis() + timeoutMillis;
		step();
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; on " + current());
			}
			step();
		}
	}

	public interface Condition {
		boolean holds();
	}

	public View view(int id) {
		// A showing dialog is searched first, so an id present in both resolves to the dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
			return dialog.findViewById(id);
		}
		return current().findViewById(id);
	}

	/** Taps the view, as a finger would: only a shown, enabled view takes the tap. */
	public void click(int id) {
		View v = view(id);
		if (v == null || !v.isShown() || !v.isEnabled()) {
			throw new AssertionError("no tappable view " + id + " on " + current());
		}
		// The step lets the app react and follows any screen the tap started.
		v.performClick();
		step();
	}

	public boolean canClick(int id) {
		View v = view(id);
		return v != null && v.isShown() && v.isEnabled();
	}

	/**
	 * Sets the text directly, with no visibility check and no step; the next tap or step lets the
	 * app react.
	 */
	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	/** The texts that the current screen (and a dialog shown over it) shows. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collect(current().getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private void collect(View v, List<String> texts) {
		// A hidden view is skipped along with all its children; texts come in depth-first order.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				texts.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}

	private void step() {
		// idleFor moves the paused looper clock and runs due tasks. The sleep lets real threads
		// post results, and idle runs what they posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
		follow();
		print();
	}

	private void follow() {
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		IntentForResult next;
		// Drains every start the top activity recorded; the loop stops on an empty stack.
		while (!stack.isEmpty() && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
			started.add(next);
		}
		// The shadow returns the most recent start first; reversing handles them in the order the
		// app made them.
		Collections.reverse(started);
		for (IntentForResult s : started) {
			// An implicit intent or one for another package is logged and kept in outside, never
			// opened.
			if (s.intent.getComponent() == null
					|| !s.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				log("(outside the app: " + s.intent + ")");
				outside.add(s.intent);
				continue;
			}
			Screen back = broughtBack(s.intent);
			if (back != null) {
				bringBack(back, s.intent);
				continue;
			}
			Screen caller = stack.get(stack.size() - 1);
			// The caller is paused and stopped once. A finishing caller is left to the removal
			// loop below.
			if (!caller.stopped && !caller.controller.get().isFinishing()) {
				caller.controller.pause().stop();
				caller.stopped = true;
			}
			// A request code of -1 comes from a plain startActivity, so that screen gets no caller
			// and sends no result.
			open(s.intent, s.requestCode >= 0 ? caller : null);
		}
		// Walks from the top so removing by index skips nothing. A finishing screen is removed
		// wherever it sits.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (s.controller.get().isFinishing()) {
				log("<- " + s.controller.get().getClass().getSimpleName() + " finished");
				stack.remove(i);
				finish(s);
			}
		}
	}

	/** The screen the intent brings back (launch mode singleTask, singleTop on top, or CLEAR_TOP with SINGLE_TOP), or null. */
	private Screen broughtBack(Intent intent) {
		// Read from the manifest; an undeclared activity counts as standard.
		int mode = ActivityInfo.LAUNCH_MULTIPLE;
		try {
			mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			// not declared: a standard activity
		}
		boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		// Example: singleTask matches the screen anywhere in the stack. SINGLE_TOP alone matches
		// only the top screen. SINGLE_TOP with CLEAR_TOP matches anywhere.
		boolean clearTop = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
				|| singleTop && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			// Searching from the top returns the nearest match.
			if (a.getClass().getName().equals(intent.getComponent().getClassName()) && !a.isFinishing()
					&& (clearTop || singleTop && i == stack.size() - 1)) {
				return stack.get(i);
			}
		}
		return null;
	}

	/** Clears the screens above target and hands it the intent (onNewIntent), as Android does. */
	private void bringBack(Screen target, Intent intent) {
		log("-> " + target.controller.get().getClass().getSimpleName() + " brought back");
		// Screens above the target are finished and destroyed here without going through
		// finish(Screen), so none of them delivers a result.
		while (stack.get(stack.size() - 1) != target) {
			Screen top = stack.remove(stack.size() - 1);
			top.controller.get().finish();
			if (!top.stopped) {
				top.controller.pause().stop();
			}
			top.controller.destroy();
		}
		// A target that was on top and still running gets only the new intent; a stopped one is
		// also restarted and resumed.
		target.controller.newIntent(intent);
		if (target.stopped) {
			target.stopped = false;
			target.controller.restart().resume();
		}
	}

	private void finish(Screen s) {
		Activity a = s.controller.get();
		if (!s.stopped) {
			s.controller.pause().stop();
		}
		s.controller.destroy();
		// The result code and data are read from the destroyed activity's shadow. They go back
		// only if the caller is still on the stack.
		if (s.caller != null && stack.contains(s.caller)) {
			shadowOf(s.caller.controller.get()).receiveResult(s.intent, shadowOf(a).getResultCode(),
					shadowOf(a).getResultIntent());
		}
		// The screen now on top resumes if it had been stopped.
		if (!stack.isEmpty() && stack.get(stack.size() - 1).stopped) {
			Screen top = stack.get(stack.size() - 1);
			top.stopped = false;
			top.controller.restart().resume();
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Screen caller) {
		try {
			// The class is loaded from the intent's class name and the package is ignored; an
			// unknown class fails the test.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			log("-> " + cls.getSimpleName() + (caller != null ? " for a result" : ""));
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			// Pushed before setup, so current() returns the new activity, and whatever it starts
			// while being set up is drained on the next follow.
			stack.add(new Screen(c, intent, caller));
			c.setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void print() {
		if (out == null || stack.isEmpty()) {
			return;
		}
		Activity a = current();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that is no longer showing counts as none.
		if (dialog != null && !dialog.isShowing()) {
			dialog = null;
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		List<String> texts = texts();
		// The activity and dialog are compared by identity and the texts by content.
		if (a != printed || dialog != printedDialog || !texts.equals(printedTexts)) {
			printed = a;
			printedDialog = dialog;
			printedTexts = texts;
			out.println("== " + a.getClass().getSimpleName() + (dialog != null ? " (with a dialog)" : ""));
			for (String t : texts) {
				out.println("   " + t.replace('\n', ' '));
			}
		}
		// A toast is printed once; the same text shown again in a row is not reprinted.
		if (toast != null && !toast.equals(printedToast)) {
			printedToast = toast;
			out.println("   [toast] " + toast);
		}
	}

	private void log(String s) {
		if (out != null) {
			out.println(s);
		}
	}

	/** A finger drags the list down from near its top and lets go (pull to refresh). */
	public static void pullDown(View list) {
		// Down at y 50, nine moves from 100 to 500 in 50 px steps, then up at 500. Traced through
		// XListView, each move grows the header by (int)(50 / 1.8) = 27 px, 243 px in all, which
		// is above 60 dp at any density up to 4.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 500; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 500, 0));
	}
}
