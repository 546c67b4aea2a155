/*
 * Keeps a text view horizontally centered inside a layout found by id, in the widest band around
 * that layout's middle that no sibling covers, and shrinks its single-line text until it fits that
 * band. The constructor reads the id and hooks every global layout to fitToParent, which posts
 * fitRunnable. onAttachedToWindow looks the layout up through the Activity and records the text
 * size that the fitting loops start from. While fitting is on, setText hides the view during a
 * text change and schedules a delayed reveal, so a half-done resize isn't shown. The multiline and
 * public sizing helpers work on the view's own bounds instead.
 */
package print.io.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import print.io.R;

import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * A {@link TextView} that, when given a parent through the
 * pio_center_horizontal_parent attribute, centers itself horizontally in that
 * parent without overlapping its siblings and shrinks its text to fit.
 */
public class TextViewNoOverlap extends TextView {

	/**
	 * Resource id from pio_center_horizontal_parent; 0 turns off parent fitting and the
	 * hide-and-reveal on text changes.
	 */
	private int parentViewId;
	/**
	 * Found in onAttachedToWindow through the Activity; it stays null when the context isn't an
	 * Activity, and fitRunnable then does nothing.
	 */
	private ViewGroup parentView;
	/**
	 * Size in pixels that the fitting loops start from, and the result for empty text.
	 */
	private float defaultTextSize;

	/**
	 * Set while the view is hidden for a text change and waiting for scheduleReveal.
	 */
	private boolean pendingReveal;
	/**
	 * Visibility recorded at attach; revealRunnable reveals only when this was VISIBLE.
	 */
	private int parentVisibility;

	/**
	 * Finds the free space around the parent's middle that no sibling covers,
	 * fits the text size to it and centers the view in it.
	 */
	private Runnable fitRunnable = new Runnable() {
		@Override
		public void run() {
			if (parentView != null) {

				// Scans siblings for the nearest edge on each side of the middle. A child wholly
				// left of the middle raises leftBound to its right edge, and one wholly right
				// lowers rightBound to its left edge. A child that spans or touches the middle is
				// skipped.
				int viewMid = parentView.getWidth() / 2;
				int leftBound = 0, rightBound = parentView.getWidth();
				for (int i = 0; i < parentView.getChildCount(); i++) {
					final View child = parentView.getChildAt(i);
					if (child == TextViewNoOverlap.this) {
						continue;
					}

					int leftMargin = 0;
					int rightMargin = 0;
					if (child.getLayoutParams() instanceof MarginLayoutParams) {
						MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
						leftMargin = lp.leftMargin;
						rightMargin = lp.rightMargin;
					}

					int left = child.getLeft() + leftMargin;
					int right = child.getRight() + rightMargin;
					if ((left < viewMid) && (right < viewMid))
					{
						if (right > leftBound) {
							leftBound = right;
						}
					} else if ((left > viewMid) && (right > viewMid)) {
						if (left < rightBound) {
							rightBound = left;
						}
					}
				}

				// Makes the band symmetric about the middle by taking the larger side gap, then
				// reuses rightBound as the band's width. Example: width 400, leftBound 120,
				// rightBound 320 give gaps 120 and 80, so leftBound stays 120 and the width is 400
				// - 240 = 160.
				leftBound = Math.max(leftBound, parentView.getWidth() - rightBound);
				rightBound = parentView.getWidth() - leftBound - leftBound;

				float fitTextSize = computeFittingSize(new Rect(0, 0, rightBound, parentView.getHeight()));

				// The measured width already holds the padding.
				int textWidth = (int) measureTextWidth(getText().toString(), fitTextSize);

				// Centers the text in the band: a 100-pixel text in that 160-wide band starts at
				// 120 + 30 = 150.
				int left = leftBound + (rightBound - textWidth) / 2;
				// Setting left and width triggers another layout, whose global layout callback
				// posts this runnable again; once both already match, nothing is set and the cycle
				// stops.
				if (getLeft() != left || getWidth() != textWidth) {
					setLeft(left);
					setWidth(textWidth);

					setTextSizePixels(fitTextSize);
				} // re-entry blocker
			}
		}
	};

	private Runnable revealRunnable = new Runnable() {
		@Override
		public void run() {
			if (parentVisibility == View.VISIBLE) {
				ViewUtils.reveal(getContext(), TextViewNoOverlap.this);
			}
		}
	};

	public TextViewNoOverlap(Context context) {
		this(context, null);
	}

	public TextViewNoOverlap(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public TextViewNoOverlap(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PIO_TextViewNoOverlap, defStyle, 0);
		// The super constructor may call setText before this line runs, while parentViewId is
		// still 0, so the initial text never triggers hiding.
		parentViewId = a.getResourceId(R.styleable.PIO_TextViewNoOverlap_pio_center_horizontal_parent, 0);

		a.recycle();

		if (parentViewId != 0) {
			// Ellipsizing is cleared because the text is shrunk to fit the band.
			setEllipsize(null);

			// Runs on every layout pass of the tree, so a move by any sibling re-centers the view.
			getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					fitToParent();
				}
			});
		}
	}

	/**
	 * Returns defaultTextSize for empty text and 0 for a rectangle with no area. The rectangle is
	 * shrunk in place by compound padding, so callers pass a fresh one.
	 */
	private float computeMultilineSize(CharSequence text, Rect r) {
		CharSequence newText = text;
		float fittedTextSize = defaultTextSize;
		if (newText == null || newText.length() == 0) {
			fittedTextSize = defaultTextSize;
		} else {
			if (r.width() <= 0 || r.height() <= 0) {
				fittedTextSize = 0;
			} else {
				TextPaint fittingPaint = new TextPaint(getPaint());
				fittingPaint.setTextSize(fittedTextSize);
				StaticLayout layout = new StaticLayout(newText, fittingPaint, r.width(), Alignment.ALIGN_NORMAL,
						1.0F,
						0.0F, false);
				// The first layout uses the width before padding is removed. With any horizontal
				// compound padding the loop therefore runs at least once, and later layouts use
				// the inner width. After that only height decides, one pixel of text size per
				// step.
				r.left += getCompoundPaddingLeft();
				r.right -= getCompoundPaddingRight();
				r.top += getCompoundPaddingTop();
				r.bottom -= getCompoundPaddingBottom();
				while ((layout.getWidth() > r.width() ||
						layout.getHeight() > r.height())
						&& (layout.getWidth() > 0 && layout.getHeight() > 0))
				{
					fittedTextSize -= 1.0F;
					fittingPaint.setTextSize(fittedTextSize);
					layout = new StaticLayout(newText, fittingPaint, r.width(), Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
				}
				return fittedTextSize;
			}
		}
		return fittedTextSize;
	}

	/**
	 * Gives the same empty and zero-area results as the multiline version; only horizontal padding
	 * is removed from r, and height matters only in the zero check.
	 */
	private float computeSingleLineSize(String input, Rect r) {
		String newText = input;
		float fittedTextSize = defaultTextSize;
		if (StringUtils.isEmpty(newText)) {
			fittedTextSize = defaultTextSize;
		} else {
			if (r.width() <= 0 || r.height() <= 0) {
				fittedTextSize = 0;
			} else {

				TextPaint fittingPaint = new TextPaint(getPaint());
				fittingPaint.setTextSize(fittedTextSize);

				// Example: if the text measures 300 at the default size and the inner width is
				// 200, the size drops one pixel per pass until the measure is 200 or less.
				float actualTextWidth = fittingPaint.measureText(newText);

				r.left += getCompoundPaddingLeft();
				r.right -= getCompoundPaddingRight();

				// Steps down one pixel at a time, to one pixel at the least, so a width that is never
				// reached ends the loop.
				while (actualTextWidth > r.width() && actualTextWidth > 0 && fittedTextSize > 1.0F) {
					fittedTextSize -= 1.0F;
					fittingPaint.setTextSize(fittedTextSize);
					actualTextWidth = fittingPaint.measureText(newText);
				}
				return fittedTextSize;
			}
		}
		return fittedTextSize;
	}

	/**
	 * INVISIBLE keeps the view's space in the layout, so measuring and fitting go on while the
	 * text is hidden.
	 */
	private void hideText() {
		pendingReveal = true;
		super.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clearing the flag first stops the pre-draw listener and setText from scheduling twice; a
	 * burst of text changes ends in one reveal 200 ms after the last.
	 */
	private void scheduleReveal() {
		pendingReveal = false;
		// cancel any pending reveals
		removeCallbacks(revealRunnable);

		// post a new delayed reveal
		postDelayed(revealRunnable, 200);
	}

	private void setTextSizePixels(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * Uses the single-line fit; r is changed in place.
	 */
	public float computeFittingSize(Rect r) {
		return computeSingleLineSize(getText().toString(), r);
	}

	public float measureTextWidth(String text, float size) {
		TextPaint fittingPaint = new TextPaint(getPaint());
		fittingPaint.setTextSize(size);

		float actualTextWidth = fittingPaint.measureText(text);
		// Includes compound padding, which holds the plain padding.
		actualTextWidth += getCompoundPaddingLeft();
		actualTextWidth += getCompoundPaddingRight();
		return actualTextWidth;
	}

	/**
	 * Posting defers the fit until after the current layout pass, when the parent and siblings
	 * have their final positions.
	 */
	public void fitToParent() {
		post(fitRunnable);
	}

	public float computeFittingSizeMultiline(Rect r) {
		return computeMultilineSize(getText(), r);
	}

	/**
	 * Posted so getWidth and getHeight are read after layout; before the first layout they are 0
	 * and the fit would give 0.
	 */
	public void applyFittingTextSize() {
		post(new Runnable() {
			@Override
			public void run() {
				setTextSizePixels(getFittingTextSize());
			}
		});
	}

	public void applyFittingTextSizeMultiline() {
		post(new Runnable() {
			@Override
			public void run() {
				setTextSizePixels(getFittingTextSizeMultiline());
			}
		});
	}

	/**
	 * The rectangle starts at the origin with the view's full size, including padding, which the
	 * fitting routine then subtracts.
	 */
	public float getFittingTextSize() {
		Rect r = new Rect();
		r.bottom = getHeight();
		r.right = getWidth();
		return computeFittingSize(r);

	}

	public float getFittingTextSizeMultiline() {
		Rect r = new Rect();
		r.bottom = getHeight();
		r.right = getWidth();
		return computeFittingSizeMultiline(r);
	}

	@Override
	protected void onAttachedToWindow() {
		// Read on each attach, so a size already shrunk by an earlier fit becomes the new starting
		// point.
		defaultTextSize = getTextSize();

		if ((parentViewId != 0) && (getContext() instanceof Activity)) {
			parentView = (ViewGroup) ((Activity) getContext()).findViewById(parentViewId);
			parentVisibility = getVisibility();
			// Hides only a view that is on screen now; the one-shot pre-draw listener below then
			// schedules the reveal.
			if (isShown()) {
				hideText();
			}
			getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
				public boolean onPreDraw() {
					if (pendingReveal) {
						scheduleReveal();
					}
					// The listener removes itself after the first frame, and returning false
					// cancels that frame's draw.
					getViewTreeObserver().removeOnPreDrawListener(this);
					return false;
				}
			});
		}

		super.onAttachedToWindow();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if ((parentViewId != 0) && isShown()) {
			hideText();
		}

		super.setText(text, type);

		if ((parentViewId != 0) && pendingReveal) {
			scheduleReveal();
		}
	}
}
