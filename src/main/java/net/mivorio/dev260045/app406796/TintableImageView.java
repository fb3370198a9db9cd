/*
 * ImageView that tints its drawable with a colour filter chosen from a ColorStateList for the
 * view's current drawable state. The list comes from the TintableImageView styleable at
 * construction, or from setTint later. drawableStateChanged reapplies it when the list is
 * stateful, so a change of state such as pressed or disabled changes the colour.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	/**
	 * SRC_IN replaces the drawable's colours with the tint while keeping its alpha shape.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initTint(context, attrs, defStyleAttr);
	}

	private void applyTint()
	{
		// Colour 0, which is transparent, is used when no state in the list matches.
		if (this.tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
		// A null context skips tint setup and leaves the view untinted.
		if (context == null) {
			return;
		}

		// A Resources.NotFoundException from a bad reference is caught, leaving tintList unset and
		// the view untinted.
		try {
			final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

			// A resource reference is resolved through AppCompatResources; without one, the
			// attribute is read directly as a colour state list.
			final int tintResId = a.getResourceId(0, 0);
			if (tintResId != 0) {
				tintList = AppCompatResources.getColorStateList(context, tintResId);
			} else {
				tintList = a.getColorStateList(0);
			}
			a.recycle();
			applyTint();
		}
		catch (Resources.NotFoundException e) {
			// ignore
		}
	}

	/**
	 * A null tintList clears the filter; otherwise the filter is set for the current state and
	 * invalidate forces a redraw. The mode is stored either way for later state changes.
	 */
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		if (this.tintList != null) {
			super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A list that is not stateful has a single colour, so there is nothing to recompute on a
		// state change.
		if (this.tintList != null && this.tintList.isStateful()) {
			applyTint();
		}
	}
}
