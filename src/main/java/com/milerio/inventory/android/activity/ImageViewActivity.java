/*
 * Shows one stored image full screen with no title bar. onCreate reads a URI string from the
 * launching intent's "com.milerio.inventory.URI" extra and hands it to the image view. It then
 * shows either the image or a "not available" text, depending on whether the view ended up holding
 * a drawable.
 */
package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;

/**
 * Activity to show a stored image (photo) in full screen.
 */
public class ImageViewActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title and fullscreen window features are requested before setContentView, because
        // Android rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_imageview);

        Intent intent = getIntent();
        String imageUriStr = intent.getStringExtra("com.milerio.inventory.URI");
        Uri imageUri = Uri.parse(imageUriStr);
        ImageView fullImageView = (ImageView) findViewById(R.id.imageview_image);
        // Any Throwable from loading is logged and not rethrown, so a bad URI leaves the view
        // without a drawable and the error text is shown.
        try
        {
            fullImageView.setImageURI(imageUri);
        }
        catch (Throwable e)
        {
            TApplication.logException("Could not load image from URI", e);
        }

        TextView fullImageText = (TextView) findViewById(R.id.imageview_errortext);
        // Success is judged by the resulting drawable rather than by the absence of an exception,
        // which also covers a URI that loads nothing.
        if (fullImageView.getDrawable() != null)
        {
            fullImageText.setVisibility(View.GONE);
            fullImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            fullImageText.setText(R.string.image_not_available);
            fullImageText.setVisibility(View.VISIBLE);
            fullImageView.setVisibility(View.GONE);
        }
    }
}
