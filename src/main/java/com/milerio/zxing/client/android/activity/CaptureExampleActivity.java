/*
 * Builds a minimal scanner screen on CaptureSkeletonActivity, which drives the camera through its
 * delegate on lifecycle calls, while this activity supplies the preview surface and viewfinder
 * from its layout and shows results. On resume it shows a prompt with the scan button. A click
 * asks the delegate to start decoding at once. The delegate then calls hideResult, and later
 * onResult with the decoded text and crop, which brings the result panel and button back.
 */
package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ViewfinderView;

//============================================================================
/**
 * Simple example that demonstrates how to build a simple {@link CaptureSkeletonActivity}. The main
 * purpose of the example is to show how to embed the ZXing camera to build your own UI of the
 * scanner.
 */
public class CaptureExampleActivity extends CaptureSkeletonActivity implements View.OnClickListener {

    private Button scanButton;
    private View resultView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set here because the skeleton's onResume starts the camera, which
        // looks up the preview and viewfinder through the getters below.
        this.setContentView(R.layout.capture_example);
        resultView = this.findViewById(R.id.capture_example_result);
        scanButton = (Button) this.findViewById(R.id.capture_example_scan);
        scanButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // The skeleton starts the camera first, so the prompt is shown over a live preview.
        super.onResume();

        // Shows the start prompt together with the scan button
        showResult("Press scan to start", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public ViewfinderView getViewfinder() {
        // CaptureSkeletonActivity needs a ViewfinderView from the layout
        return (ViewfinderView) this.findViewById(R.id.capture_example_viewfinder);
    }

    @Override
    public SurfaceView getPreview() {
        // CaptureSkeletonActivity needs a SurfaceView from the layout
        return (SurfaceView) this.findViewById(R.id.capture_example_preview);
    }

    //============================================================================
    @Override
    public void hideResult() {
        // The delegate calls this when decoding really starts, leaving only the preview and
        // viewfinder on screen.
        resultView.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
    }

    @Override
    public void onResult(final Result rawResult, final Bitmap barcode) {
        showResult(rawResult.getText(), barcode);
    }

    //============================================================================
    private void showResult(final String result, final Bitmap barcode) {
        ImageView barcodeImage = (ImageView) this.findViewById(R.id.capture_example_image);
        if (barcode != null) {
            barcodeImage.setImageBitmap(barcode);
        }
        // A null bitmap, as with the start prompt, gives INVISIBLE, which keeps the image's space
        // in the layout.
        barcodeImage.setVisibility(barcode == null ? View.INVISIBLE : View.VISIBLE);

        TextView barcodeText = (TextView) this.findViewById(R.id.capture_example_barcode);

        barcodeText.setText(result);

        // Hides the framing rectangle while the result is shown; the decoder is already done after
        // a hit.
        this.getViewfinder().setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        scanButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(final View view) {
        this.getViewfinder().setVisibility(View.VISIBLE);
        // If the camera is not open yet, this returns false and hideResult is not called, so the
        // result panel and button stay visible.
        this.getDelegate().startDecoding(0L);
    }
}
