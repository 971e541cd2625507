/*
 * Lets the user crop the photo whose path arrives in the "photoPath" extra, then writes the result
 * back over that same file. onCreate loads a downscaled bitmap through ImageUtil.compress into a
 * CropImageView locked to a square frame. The confirm button extracts the crop, saves it as JPEG
 * and returns the path with RESULT_OK. The cancel button only finishes, so the caller gets the
 * default canceled result.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 剪切图片
 * 
 */
public class CropImageActivity extends BaseActivity {

	/**
	 * Both axes use 10, so the crop frame has a 10:10, that is square, shape.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

	// Instance variables
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	private String filePath;

	Bitmap croppedImage;
	

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stores the ratio fields under the keys above so onRestoreInstanceState can read them
		// back after the activity is recreated.
		bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
		bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
		mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			filePath = bundle.getString("photoPath");
		}
		
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_cropimage);
		final CropImageView cropImageView=(CropImageView)findViewById(R.id.CropImageView);
		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
				DEFAULT_ASPECT_RATIO_VALUES);
		Bitmap bitmap=ImageUtil.compress(filePath);
		
		cropImageView.setImageBitmap(bitmap);

		TextView cancelCrop = (TextView) findViewById(R.id.cancel_crop);
		cancelCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitActivity();
			}
		});
		
		TextView selectCrop = (TextView) findViewById(R.id.select_crop);
		selectCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileOutputStream dest = null;
				croppedImage = cropImageView.getCroppedImage();
				try {
					dest = new FileOutputStream(new File(filePath));
					// Quality 30 on the 0–100 JPEG scale, and the output replaces the original
					// file at filePath.
					croppedImage.compress(Bitmap.CompressFormat.JPEG, 30, dest);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally{
					if(dest != null){
						try {
							dest.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				Intent intent = new Intent();
				// The same path is handed back because the cropped image now lives in the original
				// file.
				intent.putExtra("photoPath", filePath);	
				setResult(RESULT_OK, intent);
				exitActivity();
			}
		});
	}
	
	/**
	 * 退出当前Activity<BR>
	 */
	private void exitActivity() {
		finish();
	}
}
