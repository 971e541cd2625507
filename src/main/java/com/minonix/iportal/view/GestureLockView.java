/*
 * Draws a 3x3 grid of points, records the order in which the finger links them, and hands the
 * result out as a digit string. onTouchEvent appends each newly hit point to pattern and marks it
 * in selected; onDraw draws lines between consecutive digits, plus a trailing line to the finger.
 * After the finger lifts, finished blocks all touches until clearPassword resets the pattern, the
 * marks and the colour. verifyPassword and resetPassWord compare or store the MD5 hex of that
 * string in the user's preference entry.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 3x3 gesture pattern. The finger links points (numbered 1 to 9, left to right, top to bottom);
 * when it lifts, OnCompleteListener gets the pattern as those digits. The drawn pattern stays,
 * and input waits, until clearPassword. The lock of a user is the preference
 * "gestureLock" + userId: {"openClose": 1 on / 0 off, "password": MD5 of the pattern}.
 */
public class GestureLockView extends View {

	public interface OnCompleteListener {
		void onComplete(String mPassword);
	}

	private static final int COLOR_NORMAL = 0xFFB0BEC5;
	private static final int COLOR_SELECTED = 0xFF1E88E5;
	private static final int COLOR_ERROR = 0xFFE53935;

	private OnCompleteListener listener;
	// 1 unlocks with a stored pattern, 2 sets a new one (which needs at least three points).
	private int logSetTag = 1;
	/**
	 * Digits 1 to 9 in the order linked; selected keeps each point to one appearance.
	 */
	private StringBuilder pattern = new StringBuilder();
	private boolean[] selected = new boolean[9];
	private boolean error;
	private boolean finished;
	/**
	 * Last finger position while touching, -1 when no trailing line should be drawn.
	 */
	private float touchX = -1, touchY = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Handler of the thread that created the view, used by the delayed clearPassword.
	 */
	private Handler handler = new Handler();

	public GestureLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	public void setLogSetTag(int tag) {
		logSetTag = tag;
	}

	/** Shows the drawn pattern in red. */
	public void markError() {
		error = true;
		invalidate();
	}

	public void clearPassword() {
		pattern.setLength(0);
		selected = new boolean[9];
		error = false;
		finished = false;
		touchX = touchY = -1;
		invalidate();
	}

	public void clearPassword(long delayMillis) {
		// Until this runs, finished stays true, so no new drawing can start in between.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				clearPassword();
			}
		}, delayMillis);
	}

	/** True when the pattern matches the lock of the logged-in user. */
	public boolean verifyPassword(Context context, String password) {
		long userId = SeuMobileUtil.getLoginUserId(context);
		String lockJson = PreferenceUtil.getInstance(context).queryPersistSysString("gestureLock" + userId);
		// A zero user id, a missing entry, or an entry of at most one character all fail the
		// check.
		if (userId == 0 || lockJson == null || lockJson.length() <= 1) {
			return false;
		}
		try {
			// Hashes the candidate the same way resetPassWord hashed the stored one and compares
			// the hex strings.
			return md5(password).equals(new JSONObject(lockJson).optString("password"));
		} catch (JSONException e) {
			return false;
		}
	}

	/** Stores the pattern as the logged-in user's lock and turns the lock on; false without a user. */
	public boolean resetPassWord(String password, Context context) {
		long userId = SeuMobileUtil.getLoginUserId(context);
		if (userId == 0) {
			return false;
		}
		PreferenceUtil pref = PreferenceUtil.getInstance(context);
		String lockJson = pref.queryPersistSysString("gestureLock" + userId);
		try {
			// Keeps the other fields of an existing entry; a stored value that does not parse ends
			// in JSONException and false, and the entry stays unchanged.
			JSONObject obj = lockJson != null && lockJson.length() > 1 ? new JSONObject(lockJson) : new JSONObject();
			obj.put("openClose", 1);
			obj.put("password", md5(password));
			pref.savePersistSys("gestureLock" + userId, obj.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two lowercase hex digits per byte: 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must support MD5 and UTF-8, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private float cell() {
		// Cells are square and fit the smaller side; the grid is centred along the other side.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int i) {
		// The column is i % 3 and the row i / 3; example: a 300x300 view has 100px cells, so index
		// 4 (digit 5) sits at (150, 150).
		return (getWidth() - cell() * 3) / 2 + cell() * (i % 3 + 0.5f);
	}

	private float centerY(int i) {
		return (getHeight() - cell() * 3) / 2 + cell() * (i / 3 + 0.5f);
	}

	/** Index of the point under (x, y), or -1: a point reacts within a third of a cell. */
	private int pointAt(float x, float y) {
		// The hit radius of cell/3 is larger than the drawn ring radius of cell/4, so a touch just
		// outside a ring still counts.
		float radius = cell() / 3;
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i), dy = y - centerY(i);
			if (dx * dx + dy * dy <= radius * radius) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Square when the height is free; otherwise as tall as allowed but never taller than wide.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width
				: Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finished pattern ignores touches but still consumes them.
		if (finished) {
			return true;
		}
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int i = pointAt(touchX, touchY);
			// A point already linked is passed over, so a pattern never repeats a digit.
			if (i >= 0 && !selected[i]) {
				selected[i] = true;
				pattern.append(i + 1);
			}
			break;
		case MotionEvent.ACTION_UP:
			finished = true;
			touchX = touchY = -1;
			// In set mode, fewer than three points show a toast, turn red and clear after a second
			// without reaching the listener; in unlock mode any length goes to the listener.
			if (logSetTag == 2 && pattern.length() < 3) {
				Toast.makeText(getContext(), "至少连接三个点，请重新绘制", Toast.LENGTH_SHORT).show();
				markError();
				clearPassword(1000);
			} else if (listener != null) {
				listener.onComplete(pattern.toString());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel wipes the partial pattern without reporting it.
			clearPassword();
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = cell() / 4;
		int lineColor = error ? COLOR_ERROR : COLOR_SELECTED;
		paint.setStrokeWidth(cell() / 20);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(lineColor);
		for (int k = 1; k < pattern.length(); k++) {
			// Digits map back to indices 0 to 8, and each consecutive pair is one line segment.
			int a = pattern.charAt(k - 1) - '1', b = pattern.charAt(k) - '1';
			canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint);
		}
		// The trailing segment shows only while touching, since lifting sets touchX to -1.
		if (pattern.length() > 0 && touchX >= 0) {
			int last = pattern.charAt(pattern.length() - 1) - '1';
			canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
		}
		for (int i = 0; i < 9; i++) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(selected[i] ? lineColor : COLOR_NORMAL);
			canvas.drawCircle(centerX(i), centerY(i), radius, paint);
			paint.setStyle(Paint.Style.FILL);
			// Unselected points get a transparent centre dot, so only their ring shows.
			paint.setColor(selected[i] ? lineColor : Color.TRANSPARENT);
			canvas.drawCircle(centerX(i), centerY(i), radius / 3, paint);
		}
	}
}
