/*
 * LinearLayout that reads a duration from its SlidingPanel styleable, falling back to 300 (also
 * the field's default), and loads the fade animation from resources when it is built. hideListener
 * sets the panel GONE once an animation it is attached to ends. SavedState carries a visibility
 * int through a Parcel after the superclass state, so reading and writing must keep that order.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean isAnimating = false;

	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet set) {
		super(context, set);
		final TypedArray attributes = context.obtainStyledAttributes(set, R.styleable.SlidingPanel, 0, 0);
		duration = attributes.getInt(0, 300);
		attributes.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

    /**
     * Only onAnimationEnd acts, so the panel stays visible until the animation has finished
     * playing.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            setVisibility(GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Must mirror writeToParcel: the superclass state comes first, then the visibility int.
         */
        private SavedState(final Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Lets the framework rebuild SavedState from a Parcel and allocate arrays of it.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            public Object createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
