/*
 * Draws one bitmap centred in the view, scaled by a factor and shifted by an offset, and lets
 * touch change both: one pointer moves the offset, and a second pointer scales relative to the
 * spread between the two fingers at the moment it came down. Touch handling only updates the
 * fields and invalidates, and onDraw rebuilds the whole matrix from them on each frame.
 * setPinchWidget replaces the bitmap, sets the scale and recentres it.
 */
package com.galtario.multitouchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows one bitmap, centred and scaled; one finger drags it and two fingers pinch-scale it.
 */
public class MultiTouchView extends View {

	private final Matrix matrix = new Matrix();
	private Bitmap bitmap;
	private float scale = 1f;
	/** Offset of the bitmap's centre from the view's centre. */
	private float offsetX, offsetY;
	private float lastX, lastY;
	/**
	 * A startDistance of 0 means no pinch is under way; it is set when a second finger lands and
	 * cleared when a finger lifts.
	 */
	private float startDistance, startScale;

	public MultiTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinchWidget(Bitmap bitmap, float scFactor) {
		this.bitmap = bitmap;
		scale = scFactor;
		offsetX = 0;
		offsetY = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		matrix.reset();
		// Order matters: first put the bitmap's centre at the origin, then scale about that
		// centre, then move it to the view's centre plus the offset. Example: a 200x100 bitmap at
		// scale 2 in a 400x400 view with no offset has its corner at (-100,-50), then (-200,-100),
		// then (0,100).
		matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
		matrix.postScale(scale, scale);
		matrix.postTranslate(getWidth() / 2f + offsetX, getHeight() / 2f + offsetY);
		canvas.drawBitmap(bitmap, matrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			startScale = scale;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1 && startDistance > 0) {
				// The scale is taken against the spread at the start, not the last move, so it
				// does not drift. Example: start 100 px at scale 1, now 150 px, giving 1.5.
				scale = startScale * distance(event) / startDistance;
			} else if (event.getPointerCount() == 1) {
				// Drag by the change since the last event, then move the reference point to the
				// current position.
				offsetX += event.getX() - lastX;
				offsetY += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays down carries on dragging from where it is.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			// Until another finger comes down, a move with two or more pointers neither scales nor
			// drags.
			startDistance = 0;
			break;
		default:
			break;
		}
		// Returning true makes the view keep receiving the later events of the gesture.
		return true;
	}

	/**
	 * Uses pointers 0 and 1, so callers must have at least two pointers down.
	 */
	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
