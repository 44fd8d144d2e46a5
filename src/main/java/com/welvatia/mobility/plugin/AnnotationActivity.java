/*
 * Shows a screenshot handed in by the launching intent and, when the button is pressed, captures
 * the whole content view as it then appears. It encodes that capture as PNG bytes and returns them
 * to the caller before finishing. The returned image comes from the views on screen rather than
 * from the original bytes, so anything drawn over the screenshot inside the content view is
 * included.
 */
package com.welvatia.mobility.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welvatia.mobility.R;

import java.io.ByteArrayOutputStream;

public class AnnotationActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.annotation_activity);

		// Precondition: the launching intent carries encoded image bytes under "screenshot" that
		// BitmapFactory can decode.
		byte[] bytes = getIntent().getByteArrayExtra("screenshot");
		Bitmap screenshot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		ImageView screenshotView = (ImageView)this.findViewById(R.id.screenshotView);
		screenshotView.setImageBitmap(screenshot);

		Button emailButton = (Button)this.findViewById(R.id.emailButton);
		emailButton.setOnClickListener(this);
	}

	// ------------------------------------------
	// View.OnClickListener Implementation
	// ------------------------------------------

	@Override
	public void onClick(View v) {
		this._onEmailPressed();
	}

	// ----------------------------------------------
	// Private Helper Functions
	// ----------------------------------------------

	@SuppressWarnings("deprecation")
	private void _onEmailPressed()
	{
		Bitmap screenshot = this._takeScreenshot();

		Intent completionIntent = new Intent();

		ByteArrayOutputStream screenshotStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 does not change the output.
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, screenshotStream);

		completionIntent.putExtra("annotatedScreenshot", screenshotStream.toByteArray());

		// The result code is ScreenSharer.ANNOTATION_ACTIVITY_CODE rather than RESULT_OK, so the
		// receiving onActivityResult must compare against that constant.
		this.setResult(ScreenSharer.ANNOTATION_ACTIVITY_CODE, completionIntent);
		this.finish();
	}

	@SuppressWarnings("deprecation")
	private Bitmap _takeScreenshot()
	{
		View rootView = this.findViewById(android.R.id.content);
		Button emailButton = (Button)this.findViewById(R.id.emailButton);

		// The button is hidden only while the capture is taken, so it stays out of the image.
		// INVISIBLE keeps its space, so the layout does not reflow.
		emailButton.setVisibility(View.INVISIBLE);

		rootView.setDrawingCacheEnabled(true);

		// Takes its own bitmap from the drawing cache before the next step turns the cache off.
		Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());

		rootView.setDrawingCacheEnabled(false);

		emailButton.setVisibility(View.VISIBLE);

		return screenshot;
	}
}
