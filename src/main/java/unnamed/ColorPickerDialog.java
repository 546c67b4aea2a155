package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * A palette of hues (across) from white through the pure colour to black (down); dragging a
 * finger over it shows the colour under the finger in the strip below, and lifting it picks that
 * colour. Closing the dialog, after a pick or not, tells the listener onCancel.
 */
public class ColorPickerDialog extends DialogFragment {

	public interface OnColorListener {
		public void onCancel();

		public void onColorPicked(int color);
	}


	private final OnColorListener listener;

	private int color;


	public ColorPickerDialog(OnColorListener listener, int initialColor) {
		this.listener = listener;
		this.color = initialColor;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new PaletteView(getActivity()));
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismiss, after a pick too, so the listener must read onCancel as a close,
		// not a refusal.
		listener.onCancel();
	}

	private class PaletteView extends View {

		private final Paint paint = new Paint();

		PaletteView(Context context) {
			super(context);
		}

		private int getPaletteHeight() {
			// The top five sixths are the palette and the last sixth is the colour strip; 600 px
			// high gives 500 and 100.
			return getHeight() * 5 / 6;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Square, and no wider than the offered width or three quarters of the screen; a 1080
			// px screen allows at most 810.
			int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), getResources().getDisplayMetrics().widthPixels * 3 / 4);
			setMeasuredDimension(size, size);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getPaletteHeight();
			// Hues across the width, from red through yellow, green, cyan, blue and magenta back
			// to red.
			paint.setShader(new LinearGradient(0, 0, width, 0, new int[] { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED }, null, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, width, height, paint);
			// Laid over the hues: white at the top, clear at mid-height, black at the bottom.
			paint.setShader(new LinearGradient(0, 0, 0, height, new int[] { Color.WHITE, Color.TRANSPARENT, Color.BLACK }, null, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, width, height, paint);
			paint.setShader(null);
			paint.setColor(color);
			canvas.drawRect(0, height, width, getHeight(), paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Clamped to 0..1, so a drag outside the view gives an edge colour; x = 0.25 is hue
			// 90.
			float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
			// An example: y = 0.25 gives saturation 0.5 at full brightness, and y = 0.75 full
			// saturation at brightness 0.5.
			float y = Math.max(0, Math.min(1, event.getY() / getPaletteHeight()));
			// Upper half: white to the pure hue; lower half: the pure hue to black
			color = Color.HSVToColor(y < 0.5f ? new float[] { 360 * x, y * 2, 1 } : new float[] { 360 * x, 1, (1 - y) * 2 });
			invalidate();
			// Every move updates the strip; only lifting the finger reports the colour.
			if(event.getActionMasked() == MotionEvent.ACTION_UP) {
				listener.onColorPicked(color);
			}
			return true;
		}
	}
}
