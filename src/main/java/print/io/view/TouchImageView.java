/*
 * Shows a layer's bitmap through an image matrix so it can be cropped. A crop rectangle sized from
 * the layer is centered in the view and everything outside it is dimmed, while one-finger drags
 * and pinches move and zoom the image beneath. setLayer and onSizeChanged both run setupMatrix,
 * which combines the container's stored matrix with a fit scale and the crop offset; the touch
 * listener and ScaleListener then edit drawMatrix in view pixels and keep imageBounds in step.
 * Unless bounds are disabled, each edit is clamped so the image keeps covering the crop.
 * getCroppedBitmap cuts the crop from the drawing cache and writes the bitmap and the edited
 * matrix, with the view's fit removed, back to the container.
 */
package print.io.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView.ScaleType;

import java.util.concurrent.atomic.AtomicInteger;

import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.imageloader.MyImageView;

import unnamed.Logger;
import unnamed.ViewUtils;

@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends MyImageView {

	/**
	 * Current gesture: DRAG after a first finger goes down, ZOOM once a pinch begins, NONE after a
	 * finger lifts.
	 */
	private int touchMode = NONE;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private PointF lastTouch = new PointF();
	private PointF downTouch = new PointF();
	/**
	 * Reusable nine-entry buffer for Matrix.getValues; entries 2 and 5 hold the x and y
	 * translation.
	 */
	private float[] matrixValues;
	private ScaleGestureDetector scaleDetector;
	private Layer layer;
	private Bitmap layerBitmap;
	/**
	 * Paired with the container's bitmapManagerScale; their ratio is pre-applied to bitmap
	 * coordinates in the draw matrix.
	 */
	private int containerScale;
	private LayerImageContainer originalContainer, container;
	/**
	 * Maps bitmap pixels to view pixels: the container matrix, then the fit scale, then the crop
	 * offset.
	 */
	Matrix drawMatrix;

	int viewWidth, viewHeight;
	private int imageWidth, imageHeight;
	/**
	 * Current zoom. It starts from the container matrix, or from fitScale when getScale gives -1,
	 * and is multiplied by each applied pinch factor.
	 */
	double scale = 1.0;
	private double focusX, focusY;
	/**
	 * Ratio between layer units and view pixels for the crop rectangle.
	 */
	private double fitScale = 1.0;

	/**
	 * Crop rectangle in view pixels: top-left corner and size.
	 */
	double offsetX, offsetY, cropWidth, cropHeight;
	/**
	 * Lowest scale a pinch may reach while bounds are on; set by computeMaxScale.
	 */
	double maxScale = 1.0;
	private Paint overlayPaint;
	private boolean editingEnabled;
	private double layerScaleFactor;
	/**
	 * baseBounds is the bitmap's own rectangle, and imageBounds is that rectangle mapped through
	 * drawMatrix, refreshed after each matrix change while bounds are on.
	 */
	RectF imageBounds = null, baseBounds = null;
	boolean boundsDisabled = false;
	boolean touchLocked = false;
	private boolean touchActive;


	/**
	 * Created with the looper of the thread that first initializes this class.
	 */
	static Handler handler = new Handler();

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyleInt) {
		super(context, attrs, defStyleInt);
		super.setClickable(true);

		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		matrixValues = new float[9];
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.BLACK);
		overlayPaint.setAlpha(128);
		overlayPaint.setStyle(Style.FILL);

		this.setOnTouchListener(new View.OnTouchListener() {
			PointF touchPoint = new PointF();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false when editing is off or touch is locked lets the event go on to
				// other handlers.
				if (!editingEnabled || touchLocked)
					return false;

				// The scale detector sees every event first; while a pinch is in progress, drags
				// are skipped and only the matrix is applied.
				scaleDetector.onTouchEvent(event);
				if (scaleDetector.isInProgress()) {
					setImageMatrix(drawMatrix);
					invalidate();
					return true;
				}

				touchPoint.set(event.getX(), event.getY());
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:
						lastTouch.set(touchPoint);
						downTouch.set(lastTouch);
						touchMode = DRAG;
						touchActive = true;
						break;

					case MotionEvent.ACTION_MOVE:
						if (touchMode == DRAG) {
							double deltaX = touchPoint.x - lastTouch.x;
							double deltaY = touchPoint.y - lastTouch.y;
							lastTouch.set(touchPoint.x, touchPoint.y);

							// Clamps the step so no image edge moves inside the crop rectangle.
							// Example: with the image's left edge at 90 and the crop's at 100, a
							// drag of +20 would put the edge at 110, so deltaX becomes 10 and the
							// edge stops at 100.
							if (!boundsDisabled) {
								//check allowed boundaries
								if (deltaX + imageBounds.left > offsetX)
									deltaX = offsetX - imageBounds.left;
								else if (deltaX + imageBounds.right < offsetX + cropWidth)
									deltaX = offsetX + cropWidth - imageBounds.right;
								if (deltaY + imageBounds.top > offsetY)
									deltaY = offsetY - imageBounds.top;
								else if (deltaY + imageBounds.bottom < offsetY + cropHeight)
									deltaY = offsetY + cropHeight - imageBounds.bottom;
							}
							drawMatrix.postTranslate((float) deltaX, (float) deltaY);
							if (!boundsDisabled) {
								drawMatrix.mapRect(imageBounds, baseBounds);
							}
						}
						break;
					case MotionEvent.ACTION_UP: {
						touchMode = NONE;
						int xDiff = (int) Math.abs(touchPoint.x - downTouch.x);
						int yDiff = (int) Math.abs(touchPoint.y - downTouch.y);
						// A release within 3 pixels of the press on both axes counts as a tap.
						if (xDiff < 3 && yDiff < 3)
							performClick();
						touchActive = true;
						break;
					}
					// Lifting one finger of a pinch ends dragging; moves are ignored until a new
					// ACTION_DOWN.
					case MotionEvent.ACTION_POINTER_UP:
						touchMode = NONE;
						break;
				}
				setImageMatrix(drawMatrix);
				invalidate();
				return true; // indicate event was handled
			}
		});
	}

	/**
	 * Builds the image matrix and the centered crop rectangle from the layer's
	 * container.
	 */
	private void setupMatrix() {
		// Needs a drawable with a size; otherwise the matrix is left as it was.
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0) {
			return;
		}
		imageWidth = d.getIntrinsicWidth();
		imageHeight = d.getIntrinsicHeight();

		double scaleX = (viewWidth - (scale * imageWidth)) / 2.0;
		double scaleY = (viewHeight - (scale * imageHeight)) / 2.0;

		// The crop takes the layer size and is scaled to fill 75% of the view along its tighter
		// axis. Example: a view of 800 by 600 and a crop of 400 by 200 give min(2, 3) times 0.75 =
		// 1.5, which makes a 600 by 300 rectangle at offset 100, 150.
		cropWidth = layer.getWidth() * layerScaleFactor;
		cropHeight = layer.getHeight() * layerScaleFactor;

		fitScale = 0.75 * Math.min(viewWidth / cropWidth, viewHeight / cropHeight);

		cropWidth = fitScale * cropWidth;
		cropHeight = fitScale * cropHeight;

		scale = ViewUtils.getScale(container.matrix);
		if (scale == -1.0)
			scale = fitScale;

		offsetX = (viewWidth - cropWidth) / 2.0;
		offsetY = (viewHeight - cropHeight) / 2.0;

		// The pre-scale converts bitmap pixels between bitmapManagerScale and containerScale
		// before the container matrix applies. The post-scale and translation then place the
		// result inside the crop rectangle.
		drawMatrix = new Matrix(container.matrix);

		drawMatrix.preScale((float) containerScale / layer.getContainer().bitmapManagerScale, (float) containerScale
				/ layer.getContainer().bitmapManagerScale);

		drawMatrix.postScale((float) fitScale, (float) fitScale);
		drawMatrix.postTranslate((float) offsetX, (float) offsetY);
		baseBounds = new RectF(0, 0, imageWidth, imageHeight);
		imageBounds = new RectF();
		if (!boundsDisabled) {
			drawMatrix.mapRect(imageBounds, baseBounds);
		}

		setImageMatrix(drawMatrix);
		// maxScale depends on the drawMatrix and bounds just set, so it comes last.
		maxScale = computeMaxScale();
	}

	/**
	 * Both ratios compare the crop size with the image's current on-screen size. Example: a 600 by
	 * 300 crop over an image drawn 1200 by 400 gives 0.5 and 0.75; at scale 2 the result is 1.5.
	 */
	private double computeMaxScale() {
		double scaleX, scaleY;
		drawMatrix.mapRect(imageBounds, baseBounds);
		if (!boundsDisabled) {
			scaleX = cropWidth / imageBounds.width();
			scaleY = cropHeight / imageBounds.height();
			drawMatrix.mapRect(imageBounds, baseBounds);
		}
		scaleX = cropWidth / imageBounds.width();
		scaleY = cropHeight / imageBounds.height();
		// The scale at which the image just covers the crop along its tighter axis.
		return scale * Math.max(scaleX, scaleY);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			double scaleFactor = detector.getScaleFactor();

			double deltaX = 0;
			double deltaY = 0;

			// without bounds the image must still cover the crop rectangle
			if (boundsDisabled || !(scaleFactor * scale <= maxScale)) {
				// Reached only when bounds are off or the new scale is above maxScale, so zooming
				// out stops at the size that just covers the crop.
				scale = scaleFactor * scale;
				focusX = detector.getFocusX();
				focusY = detector.getFocusY();
				drawMatrix.postScale((float) scaleFactor, (float) scaleFactor, detector.getFocusX(), detector.getFocusY());
				if (!boundsDisabled) {
					// After scaling about the pinch focus, any edge that moved inside the crop
					// rectangle is pulled back by the translation applied below.
					drawMatrix.mapRect(imageBounds, baseBounds);

					//check boundaries...
					if (imageBounds.left > offsetX)
						deltaX = offsetX - imageBounds.left;
					else if (imageBounds.right < offsetX + cropWidth)
						deltaX = offsetX + cropWidth - imageBounds.right;
					if (imageBounds.top > offsetY)
						deltaY = offsetY - imageBounds.top;
					else if (imageBounds.bottom < offsetY + cropHeight)
						deltaY = offsetY + cropHeight - imageBounds.bottom;
				}
			}
			// Only bounded zooms produce a correction; the bounds are remapped afterwards so the
			// next drag clamps against them.
			if (deltaX != 0 || deltaY != 0) {
				drawMatrix.postTranslate((float) deltaX, (float) deltaY);
				drawMatrix.mapRect(imageBounds, baseBounds);
			}
			return true;
		}

	}

	/**
	 * When run, the returned runnable shrinks fitScale and rebuilds drawMatrix from the container
	 * matrix, so gesture edits not yet written to the container are replaced.
	 */
	public Runnable createFitRunnable() {
		return new Runnable() {

			public void update(Rect r) {
				update(r, 0);
			}

			// shrinks the fit scale until the crop rectangle fits the view, less dy, and rebuilds the matrix
			public void update(Rect r, double dy) {
				r.left = (int) offsetX;
				r.top = (int) offsetY;
				r.right = (int) (fitScale * r.right + r.left);
				r.bottom = (int) (fitScale * r.bottom + r.top);

				// Loops only while both edges overrun the view less dy; fitScale falls by 0.01
				// each pass.
				while (r.right > viewWidth - dy && r.bottom > viewHeight - dy) {
					fitScale -= 0.01f;
					r.left = (int) offsetX;
					r.top = (int) offsetY;
					r.right = (int) (fitScale * r.right + r.left);
					r.bottom = (int) (fitScale * r.bottom + r.top);
				}

				drawMatrix = new Matrix(container.matrix);

				drawMatrix.preScale((float) containerScale / layer.getContainer().bitmapManagerScale, (float) containerScale
						/ layer.getContainer().bitmapManagerScale);

				drawMatrix.postScale((float) fitScale, (float) fitScale);
				drawMatrix.postTranslate((float) offsetX, (float) offsetY);
				if (!boundsDisabled) {
					drawMatrix.mapRect(imageBounds, baseBounds);
				}

				setImageMatrix(drawMatrix);
				maxScale = computeMaxScale();
			}

			// Starts from the view's current size with no margin.
			@Override
			public void run() {
				Rect r = new Rect();
				r.right = getWidth();
				r.bottom = getHeight();

				update(r);
			}
		};
	}

	/**
	 * Keeps a copy of the container as it was before editing, then sets the bitmap and builds the
	 * matrix; disableBounds turns off edge clamping and the zoom-out limit.
	 */
	public void setLayer(Layer layer, Bitmap layerBitmap, int containerScale, double layerScaleFactor, boolean disableBounds) {
		this.layer = layer;
		this.layerBitmap = layerBitmap;

		this.containerScale = containerScale;
		container = layer.getContainer();
		originalContainer = new LayerImageContainer();
		originalContainer.copyFrom(container);
		this.layerScaleFactor = layerScaleFactor;

		this.setImageBitmap(layerBitmap);
		this.boundsDisabled = disableBounds;
		setupMatrix();
	}

	public Bitmap getCroppedBitmap() {
		// The drawn pixels inside the crop rectangle are cut from the drawing cache, then scaled
		// by 1/fitScale back toward crop size in layer units. The matrix is a copy, so the view
		// keeps drawing and dragging the image where it is.
		Matrix drawMatrix = new Matrix(getImageMatrix());
		drawMatrix.getValues(matrixValues);
		double transX = matrixValues[2];
		double transY = matrixValues[5];

		if (layerBitmap != null)
			Logger.info(TouchImageView.class, "Bitmap: W:" + layerBitmap.getWidth() + " H:" + layerBitmap.getHeight());
		// The logged crop corner and size are in image pixels: the view offsets minus the
		// translation, divided by scale.
		Logger.info(TouchImageView.class, "Crop:   X1:" + (int) (((offsetX - transX) / scale)) + " Y1:"
				+ (int) (((offsetY - transY) / scale)));
		Logger.info(TouchImageView.class, "        X2:" + (int) (cropWidth / scale) + " Y2:" + (int) (cropHeight / scale));
		setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		buildDrawingCache();
		// The dim overlay is drawn only outside the crop rectangle, so the cut region holds only
		// the image.
		Bitmap clip = Bitmap.createBitmap(getDrawingCache(), (int) offsetX, (int) (offsetY),
				(int) (cropWidth), (int) (cropHeight));

		Bitmap bitmap = Bitmap.createScaledBitmap(clip, (int) Math.ceil(clip.getWidth() / fitScale),
				(int) Math.ceil(clip.getHeight() / fitScale), true);

		container.bitmap = bitmap;
		Logger.info(TouchImageView.class, "cropped... cropRectOffsetX:" + offsetX + " cropRectOffsetY:" + offsetY);
		Logger.info(TouchImageView.class, "cropped... transX:" + transX + " transY:" + transY);

		// Undoes setupMatrix in reverse: it removes the crop offset, divides out fitScale, then
		// pre-applies the inverse of the containerScale ratio. The stored matrix then holds only
		// the container transform with the user's edits.
		drawMatrix.postTranslate((float) -offsetX, (float) -offsetY);
		drawMatrix.postScale((float) (1.0 / fitScale), (float) (1.0 / fitScale));
		drawMatrix.preScale((float) layer.getContainer().bitmapManagerScale / containerScale, (float) layer.getContainer().bitmapManagerScale / containerScale);
		container.matrix = new Matrix(drawMatrix);

		destroyDrawingCache();

		return bitmap;
	}

	/**
	 * Runs the crop so that the container's bitmap and matrix are filled.
	 */
	public LayerImageContainer getCroppedContainer() {
		this.getCroppedBitmap();
		return container;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Four rectangles tile the view around the crop: a full-width strip above, the parts to
		// the right and left of it, and a full-width strip below.
		canvas.drawRect(0, 0, viewWidth, (float) offsetY, overlayPaint);
		canvas.drawRect((float) (offsetX + cropWidth), (float) offsetY, viewWidth, (float) (offsetY + cropHeight),
				overlayPaint);
		canvas.drawRect(0, (float) offsetY, (float) offsetX, (float) (offsetY + cropHeight), overlayPaint);
		canvas.drawRect(0, (float) (offsetY + cropHeight), viewWidth, viewHeight, overlayPaint);
	}

	private int lastWidth, lastHeight;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Uses the measured size, and skips an unchanged or zero size, so a relayout at the same
		// size keeps the user's edits instead of rebuilding the matrix.
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		if (((lastWidth == viewWidth) && (lastHeight == viewHeight))
				|| (viewWidth == 0) || (viewHeight == 0))
			return;
		lastWidth = viewWidth;
		lastHeight = viewHeight;
		setupMatrix();
	}

	public void setEnabledForEditing(boolean enabled) {
		editingEnabled = enabled;
	}

	/**
	 * Each run applies the current drawMatrix on the thread it is posted to and marks one pending
	 * update as done.
	 */
	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			setImageMatrix(drawMatrix);
			pendingUpdates.decrementAndGet();
		}
	};

	AtomicInteger pendingUpdates = new AtomicInteger(0);

}
