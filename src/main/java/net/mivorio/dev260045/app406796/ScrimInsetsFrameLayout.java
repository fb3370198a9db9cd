/*
 * FrameLayout that paints a drawable over the system-window inset areas around its content. The
 * drawable is the first attribute of the ScrimInsetsFrameLayout styleable. fitSystemWindows
 * records and consumes the insets and schedules a redraw, and draw then paints four strips on top
 * of the children: top and bottom across the full width, left and right between them. Nothing is
 * painted until insets have arrived and a drawable is set.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;
	private Rect scrimBounds;
	private OnInsetsCallback insetsCallback;

	private Rect insets;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrimBounds = new Rect();
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scrimBounds = new Rect();
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Drawing is turned off here and turned back on in fitSystemWindows only when a drawable
	 * exists, so the layout skips its own draw pass until insets are known. If the TypedArray is
	 * null, the flag is left unchanged.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		scrimDrawable = a.getDrawable(0);
		a.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first by super.draw, so the scrim lies over them.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Shifting by the scroll offset keeps the strips on the visible edges while the
			// content is scrolled.
			canvas.translate(getScrollX(), getScrollY());

			// Example: on a 1080x1920 view with insets top 63, bottom 126, left and right 0, the
			// strips are (0,0,1080,63), (0,1794,1080,1920) and two zero-width side strips from y
			// 63 to 1794.
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the argument don't alter the stored insets; returning true
		// marks them consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view is registered as the drawable's callback so the drawable can request redraws;
		// the callback is cleared on detach so the drawable no longer refers to the detached view.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {
	}
}
