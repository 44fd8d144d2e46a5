/*
 * Lets the user draw red strokes with a finger. Points of the stroke in progress collect in a path
 * that onDraw paints live. When the finger lifts, the path is painted onto an offscreen bitmap and
 * cleared, so finished strokes persist in the bitmap while only the current stroke lives in the
 * path.
 */
package com.welvatia.mobility.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AnnotationView extends View {

	private Path    _drawPath;
	private Paint   _drawPaint;
	private Paint   _canvasPaint;
	private Canvas  _drawCanvas;
	private Bitmap  _canvasBitmap;


	public AnnotationView(Context context, AttributeSet attr) {
		super(context, attr);
		this._setupDrawing();
	}

	// ----------------------------------------
	// Overriden Public Methods
	// ----------------------------------------

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// A new blank bitmap is made on every size change, so strokes drawn before a resize are
		// dropped.
		_canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		_drawCanvas		= new Canvas(_canvasBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawBitmap(_canvasBitmap, 0, 0, _canvasPaint);
		canvas.drawPath(_drawPath, _drawPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float touchX = event.getX();
		float touchY = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_drawPath.moveTo(touchX, touchY);
				break;
			case MotionEvent.ACTION_MOVE:
				_drawPath.lineTo(touchX, touchY);
				break;
			case MotionEvent.ACTION_UP:
				_drawCanvas.drawPath(_drawPath, _drawPaint);
				_drawPath.reset();
				break;
			default:
				// Other actions, such as cancel, are not consumed and cause no redraw.
				return false;
		}

		// Requests onDraw so the growing stroke shows during the gesture, not only after the
		// finger lifts.
		this.invalidate();

		return true;
	}

	// -----------------------------------------
	// Private Helper Functions
	// -----------------------------------------

	private void _setupDrawing() {
		_drawPath 		= new Path();
		_drawPaint 		= new Paint();
		// DITHER_FLAG applies only to copying the stored bitmap onto the screen; the stroke style
		// lives on _drawPaint.
		_canvasPaint 	= new Paint(Paint.DITHER_FLAG);

		_drawPaint.setColor(Color.RED);
		_drawPaint.setAntiAlias(true);
		_drawPaint.setStrokeWidth(10);
		_drawPaint.setStyle(Paint.Style.STROKE);
		_drawPaint.setStrokeJoin(Paint.Join.ROUND);
		// Round joins and caps give the 10-pixel strokes smooth corners and rounded ends instead
		// of spikes at sharp turns.
		_drawPaint.setStrokeCap(Paint.Cap.ROUND);
	}
}
