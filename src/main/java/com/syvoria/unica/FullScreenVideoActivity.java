/*
 * Shows one image full screen in a zoomable view. The path of a file holding Base64 text comes
 * from the launching intent, or from the saved state after the activity is recreated. loadImage
 * decodes that text into a Bitmap, and an IOException while reading the file shows a toast
 * instead.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.syvoria.common.TouchImageView;
import com.syvoria.mytertrais.R;

import java.io.IOException;

/**
 * Activity full screen per immagine
 */
public class FullScreenVideoActivity extends Activity {

    private TouchImageView imageView;

    private String filePath;

    private void loadImage() {

        try {

            // The file content is Base64 text, so it is decoded to raw image bytes first.
            byte[] bytes = Base64.decode(PhotoFragment.readBase64File(filePath),Base64.DEFAULT);

            // decodeByteArray returns null when the bytes are not a supported image format.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);

            imageView.setImageBitmap(bitmap);

        } catch (IOException e) {

            // errore lettura file
            Toast.makeText(this, R.string.decodingImageError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {

        this.finish();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state exists only when the activity is recreated, for example after a
        // configuration change; the path comes from onSaveInstanceState.
        if(savedInstanceState != null) {

            // restoring the file path
            filePath = savedInstanceState.getString("filePath");
        } else {

            // passaggio di extra bundle
            filePath = getIntent().getStringExtra("filePath");
        }

        setContentView(R.layout.fullscreen_activity);

        imageView = findViewById(R.id.idPhotoToDisplayFull);

        loadImage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // saving file path
        outState.putString("filePath", filePath);

        super.onSaveInstanceState(outState);
    }
}
