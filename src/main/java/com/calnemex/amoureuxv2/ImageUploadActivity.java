/*
 * Lets the user pick a photo by camera or gallery, then shrinks, rotates and base64-encodes it,
 * uploads it for the slot named in the "emplacement" extra, and hands the outcome back to the
 * caller through setResult before finishing. onCreate launches the picker with request code 200,
 * and onActivityResult decodes the image and starts UploadImageWork. That task's result handler
 * ends in afterUpload, or on a refusal opens afterRefus, whose dialog starts DemandeModoWork or
 * PasseEnPriveWork, ending in afterUpload2 or afterPassePrive. The place and type fields, set in
 * onCreate, are read by every later step. Web calls run in doInBackground and their replies are
 * handled in onPostExecute.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calnemex.amoureuxv2.utils.BitmapManager;
import com.calnemex.amoureuxv2.utils.BitmapTools;
import com.calnemex.amoureuxv2.utils.Consts;
import com.calnemex.amoureuxv2.utils.Utils;
import com.calnemex.amoureuxv2.webservices.WebServiceUploadPhoto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadActivity extends Activity {

	/**
	 * Slot key from the "emplacement" extra. It is echoed in every result intent except the cancel
	 * one and stored in the uploaded Photo, and the value "a" selects the public-upload outcome.
	 */
	String place;
	/**
	 * Picker choice from the "type" extra, defaulting to 0. A value matching neither case below
	 * finishes the activity at once.
	 */
	int type;
	/**
	 * Indeterminate spinner created in onActivityResult while the image is decoded and the upload
	 * starts.
	 */
	ProgressDialog mProgressDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Photo", "ImageUploadActivity - onCreate");
          super.onCreate(savedInstanceState);
          place = getIntent().getStringExtra("emplacement");
          type = getIntent().getIntExtra("type", 0);
          // Sélection de la photo
          Intent intent;
          switch (type) {
          case Consts.LIST_ITEM_PRENDRE_PHOTO: // prise de photo
				Log.d("Photo", "ImageUploadActivity - LIST_ITEM_PRENDRE_PHOTO");
			    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // With EXTRA_OUTPUT the camera writes the image to this URI instead of returning
			    // it in the result intent. onActivityResult reads it back through the same helper
			    // when the result carries no URI.
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getOutputMediaFileUri(Consts.MEDIA_TYPE_IMAGE));
			    // Both pickers use request code 200, the only code onActivityResult goes on to
			    // process.
			    startActivityForResult(intent, 200);
				break;
          case Consts.LIST_ITEM_CHOISIR_GALERIE: // choix dans la galerie
				Log.d("Photo", "ImageUploadActivity - LIST_ITEM_CHOISIR_GALERIE");
			    Intent i = new Intent();
			    i.setType("image/*");
			    i.setAction(Intent.ACTION_GET_CONTENT);
			    startActivityForResult(Intent.createChooser(i,"Select Picture:"), 200);
				break;
			default:
				// An unknown type ends the activity without setting a result, so the caller
				// receives RESULT_CANCELED.
				finish();
				break;
          }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Photo", "ImageUploadActivity - onActivityResult " + requestCode + " - " + resultCode + " - " + data);
		// Annulation de la sélection
		if (Activity.RESULT_CANCELED == resultCode) {
			// This empty intent carries no emplacement extra, unlike the result intents built by
			// the after* methods.
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED,returnIntent);
			finish();
			// Photo sélectionnée
		} else if (Activity.RESULT_OK == resultCode) {
    		// The spinner is shown for any RESULT_OK, before the request code is checked.
    		mProgressDialog = ProgressDialog.show(this, getString(R.string.patientez), getString(R.string.upload_encours), true);
    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		Log.d("Photo", "ImageUploadActivity 1");
    		if (requestCode == 200) {
    			Photo photo = new Photo();
    			Log.d("Photo", "ImageUploadActivity 2");
    			// sans Uri dans la réponse, l'appareil photo a écrit l'image dans EXTRA_OUTPUT
    			if (data == null || data.getData() == null)
    				data = new Intent().setData(Utils.getOutputMediaFileUri(Consts.MEDIA_TYPE_IMAGE));
    			// Both a slot and an image URI are needed. Without either, the else branch shows
    			// the error toast and finishes with no result set.
    			if (place != null && data.getData() != null) {
    				try {
    					Log.d("Photo", "ImageUploadActivity 3");
    					//Decode image size
    					BitmapFactory.Options o = new BitmapFactory.Options();
    					// The first pass reads only the dimensions into outWidth and outHeight. No
    					// pixels are allocated, and decodeStream returns null here.
    					o.inJustDecodeBounds = true;
    					BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()),null,o);
    					
    					final int REQUIRED_SIZE=Consts.SIZE_MAX_PHOTO;
    					int width_tmp=o.outWidth, height_tmp=o.outHeight;
    					int scale=1;
    					Log.d("Photo", "ImageUploadActivity 4");
    					// Doubles scale while halving both sides once more would still leave each
    					// at or above REQUIRED_SIZE, so the decoded image keeps roughly
    					// REQUIRED_SIZE or more on its shorter side. For example, with a required
    					// size of 800 and a 4000x3000 image: at scale 1 the halves are 2000 and
    					// 1500, so scale becomes 2. Then they are 1000 and 750, and since 750 is
    					// below 800 the loop stops, decoding at 2000x1500.
    					while(true){
    					    if(width_tmp/scale/2 < REQUIRED_SIZE || height_tmp/scale/2 < REQUIRED_SIZE) {
    					        break;
    					    }
    					    scale *= 2;
    					}
    					
    					//decode with inSampleSize
    					BitmapFactory.Options o2 = new BitmapFactory.Options();
    					// The decoder keeps one pixel in every scale along each side, so scale 2
    					// yields a quarter of the pixels.
    					o2.inSampleSize = scale;
    					 
    					o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

    					o2.inDither = false;
    			        o2.inPurgeable = true;//You can attempt to recycle the bitmap with inPurgeable
    			        o2.inInputShareable = true;
     
    					// A fresh stream is needed because the bounds pass has already consumed
    					// the first one.
    					InputStream ist = getContentResolver().openInputStream(data.getData());
    					// decodeStream returns null when the content cannot be decoded.
    					// bitmap.getWidth() below then throws, and the NullPointerException
    					// handler reports the failure.
    					Bitmap bitmap = BitmapFactory.decodeStream(ist,null, o2);
    					ist.close();
    					
    					Log.d("Photo", "ImageUploadActivity 5");
    					
    					Matrix matrix = new Matrix();

    					// Rotation in degrees, as preRotate expects. A zero result leaves the
    					// matrix as identity.
    					float rotation = BitmapTools.rotationForImage(this.getBaseContext(), data.getData());
    					if (rotation != 0f) {
    					    matrix.preRotate(rotation);
    					}

    					// Rebuilds the bitmap through the matrix with filtering, so a 90 or 270
    					// degree rotation swaps width and height.
    					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    					
    					// The upload carries only this base64 string, which is why the bitmap can
    					// be recycled once encoding is done.
    					photo.bmp64 = BitmapTools.encodeTobase64(bitmap);
    					
    					photo.emplacement = place;
    					// Drops any bitmap cached under photo.getUrl() before the upload starts.
    					BitmapManager.INSTANCE.deleteBitmapFromCache(photo.getUrl());
    					// The upload runs off the UI thread and this method returns at once. The
    					// activity stays open until the task's result handler finishes it or shows
    					// the refusal dialog.
    					new UploadImageWork().execute(photo);
    					if (null != bitmap)
    					{
    			            bitmap.recycle();
    					}
    				} catch (NullPointerException e) {
    					// Each handler below logs, reports, toasts and finishes without calling
    					// setResult, so the caller receives RESULT_CANCELED with no emplacement
    					// extra.
    					Log.w("Photo", "ImageUploadActivity - onActivityResult - NullPointerException " + e.getMessage());
    					Crashlytics.logException(e);
    					Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
    					finish();
    				} catch (OutOfMemoryError e) {
    					// OutOfMemoryError is an Error, not an Exception, so it needs its own
    					// handler. Decoding a large image is where it can arise.
    					Log.w("Photo", "ImageUploadActivity - onActivityResult - OutOfMemoryError " + e.getMessage());
    					Crashlytics.logException(e);
    					Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
    					finish();
    				} catch (FileNotFoundException e) {
    					Log.w("Photo", "ImageUploadActivity - onActivityResult - FileNotFoundException " + e.getMessage());
    	                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - onActivityResult - FileNotFoundException " + e.getMessage(), false);
    	                Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
    	                finish();
    				} catch (IOException e) {
    					Log.w("Photo", "ImageUploadActivity - onActivityResult - IOException " + e.getMessage());
    	                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - onActivityResult - IOException " + e.getMessage(), false);
    	                Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
    	                finish();
    				}
    			} else {
    				// pas d'emplacement ou pas d'image : rien à envoyer
    				Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
    				finish();
    			}
    			
    		}
        }
    }
	
	/**
	 * Called when the upload reply carries error code 660. The activity stays open behind a list
	 * dialog: index 0 asks for moderation, index 1 switches the photo to private, and any other
	 * index finishes with no result set.
	 */
	public void afterRefus() {
		Log.d("Photo", "ImageUploadActivity - afterRefus");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.photo_public_upload_refusee);
	    builder.setItems(R.array.refus_photo_public_items, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	           switch(which) {
	           case 0:
	        	   new DemandeModoWork().execute();//demande de modération
	        	   break;
	           case 1:
	        	   new PasseEnPriveWork().execute();//passer en privé
	        	   break;
	           default:
	        	   finish();
	           }
	    }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Sends the moderation request and maps the reply to afterUpload2, whose result is marked with
	 * "tmp".
	 */
	class DemandeModoWork extends AsyncTask<Void, Void, JSONObject> {
    	 
	     @Override
	     protected JSONObject doInBackground(Void... arg0) {
	    	 WebServiceUploadPhoto wsup = new WebServiceUploadPhoto();
	    	 return wsup.demandeModoPhoto();
	     }
	     
	     @Override
	     protected void onPostExecute(JSONObject jObj) {
	    	 if (jObj != null) {
				// Any reply carrying error_code counts as a failure, whatever its value.
				if (jObj.has("error_code")) {
		    		 Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
				 	 afterUpload2(false);
				} else {
						 try {
			    		 	if (jObj.getString("code").equalsIgnoreCase("200")) {
			    		 		Toast.makeText(getApplicationContext(), R.string.photo_public_upload_ok, Toast.LENGTH_LONG).show();
			    		 		afterUpload2(true);
			    		 	} else {
			    		 		Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
			    		 		afterUpload2(false);
			    		 	}
						} catch (JSONException e) {
							// A reply with neither error_code nor a readable "code" lands here and
							// is reported as a success.
							Log.w("Photo", "ImageUploadActivity - DemandeModoWork - JSONException " + e.getMessage());
			                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - DemandeModoWork - JSONException " + e.getMessage(), false);
			    	        Toast.makeText(getApplicationContext(), R.string.photo_public_upload_ok, Toast.LENGTH_LONG).show();
			    	        afterUpload2(true);
						}
				}
	    } else {
	    		Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
	    		afterUpload2(false);
	    	}
	    }
	}
	
	/**
	 * Ends the activity with the slot and the public flag. True maps to RESULT_OK and false to
	 * RESULT_CANCELED, and both carry the extras.
	 */
	public void afterUpload(Boolean result, Boolean publ) {
		Log.d("Photo", "ImageUploadActivity - afterUpload");
		Intent returnIntent = new Intent();
		returnIntent.putExtra("emplacement", place);
		returnIntent.putExtra("public", publ);
		if (result) {
			setResult(Activity.RESULT_OK,returnIntent);
		} else {
			setResult(Activity.RESULT_CANCELED,returnIntent);
		}
		finish();
	}
	
	/**
	 * Same shape as afterUpload, but it marks the result with "tmp" = true instead of a public
	 * flag. It is called by DemandeModoWork.
	 */
	public void afterUpload2(Boolean result) {
		Log.d("Photo", "ImageUploadActivity - afterUpload");
		Intent returnIntent = new Intent();
		returnIntent.putExtra("emplacement", place);
		returnIntent.putExtra("tmp", true);
		if (result) {
			setResult(Activity.RESULT_OK,returnIntent);
		} else {
			setResult(Activity.RESULT_CANCELED,returnIntent);
		}
		finish();
	}
	
	/**
	 * Same shape again, marking the result with "passePrive" = true. It is called by
	 * PasseEnPriveWork.
	 */
	public void afterPassePrive(Boolean result) {
		Log.d("Photo", "ImageUploadActivity - afterUpload");
		Intent returnIntent = new Intent();
		returnIntent.putExtra("emplacement", place);
		returnIntent.putExtra("passePrive", true);
		if (result) {
			setResult(Activity.RESULT_OK,returnIntent);
		} else {
			setResult(Activity.RESULT_CANCELED,returnIntent);
		}
		finish();
	}
	
	/**
	 * Posts the Photo built in onActivityResult and routes the JSON reply: a null reply or an
	 * error code other than 660 fails, 660 opens the refusal dialog, and code 200 succeeds.
	 */
	class UploadImageWork extends AsyncTask<Photo, Void, JSONObject> {
		  
	     Photo photoChargee = null; 
		
	     @Override
	     protected void onPreExecute() {
	    	 Log.d("Photo", "AmxPhotoActivity - UploadImageWork - pre");
	     }
	     
	     @Override
	     protected JSONObject doInBackground(Photo... photos) {
	    	 Log.d("Photo", "AmxPhotoActivity - UploadImageWork - do");
	    	 WebServiceUploadPhoto wsup = new WebServiceUploadPhoto();
	    	 JSONObject jObj = wsup.sendPhotoPost(photos[0]);
	    	 photoChargee = photos[0];
	    	 return jObj;
	     }
	     
	    @Override
	     protected void onPostExecute(JSONObject jObj) {
	    	Log.d("Photo", "AmxPhotoActivity - UploadImageWork - post " + jObj);
	    	if (jObj != null) {
		    	 if (jObj.has("error_code")) {
			    		 // Stays empty if error_code cannot be read as a string, which then falls
			    		 // to the generic error branch.
			    		 String error_code = "";
			    		 try {
								error_code = jObj.getString("error_code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    		 if (error_code.equalsIgnoreCase("660")) {
				    		 afterRefus();
			    		 } else {
				    		 Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
				    		 afterUpload(false, false);
			    		 }
			    		        	 
			    	 } else {
			    		 try {
			    			 if (jObj.getString("code").equalsIgnoreCase("200")) {
			    				 	// Slot "a" is treated as public: it gets its own toast and
			    				 	// afterUpload receives publ = true. Every other slot is
			    				 	// reported as private.
			    				 	if (place.equals("a")) {
										Toast.makeText(getApplicationContext(),
												R.string.photo_public_upload_ok,
												Toast.LENGTH_LONG).show();
										afterUpload(true, true);
									} else {
										Toast.makeText(getApplicationContext(),
												R.string.photo_privee_upload_ok,
												Toast.LENGTH_LONG).show();
										afterUpload(true, false);
									}
								} else {
									Toast.makeText(getApplicationContext(),
											R.string.photo_public_upload_erreur,
											Toast.LENGTH_LONG).show();
									afterUpload(false, false);
								}
			    		 } catch (JSONException e) {
			    			 Log.w("Photo", "ImageUploadActivity - UploadImageWork - JSONException " + e.getMessage());
				             AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - UploadImageWork - JSONException " + e.getMessage(), false);
				    		 Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
				    		 afterUpload(false, false);
						}
			    		        	 
			    	 }
	    	} else {
	    		Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
	    		afterUpload(false, false);
	    	}
	    	 
		 }
	}
	
	/**
	 * Asks the server to switch the photo to private and ends through afterPassePrive.
	 */
	class PasseEnPriveWork extends AsyncTask<Void, Void, JSONObject> {
   	 
	     @Override
	     protected JSONObject doInBackground(Void... arg0) {
	    	 WebServiceUploadPhoto wsup = new WebServiceUploadPhoto();
	    	 return wsup.passeEnPrivePhoto();
	     }
	     
	     @Override
	     protected void onPostExecute(JSONObject jObj) {
	    	 if (jObj != null) {
		    	 if (jObj.has("error_code")) {
		    		 try {
							// Error 661 shows a specific message. Other error codes show no toast
							// before the failure call below.
							if (jObj.getString("error_code").equalsIgnoreCase("661")) {
								Toast.makeText(getApplicationContext(), R.string.photo_privee_plein, Toast.LENGTH_LONG).show();
							}
		    		 } catch (Resources.NotFoundException e) {
			    		 Log.w("Photo", "ImageUploadActivity - PasseEnPriveWork - NotFoundException " + e.getMessage());
			                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - PasseEnPriveWork - NotFoundException " + e.getMessage(), false);
			    		 Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
						 afterPassePrive(false);
			    	 }	catch (JSONException e) {
						Log.w("Photo", "ImageUploadActivity - PasseEnPriveWork - JSONException2 " + e.getMessage());
		                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - PasseEnPriveWork - JSONException2 " + e.getMessage(), false);
						Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
						afterPassePrive(false);
					}
			    	 } else {
			    		 try {
							if (jObj.getString("code").equalsIgnoreCase("200")) {
								Toast.makeText(getApplicationContext(), R.string.photo_privee_upload_ok, Toast.LENGTH_LONG).show();
								afterPassePrive(true);
								// Returning here keeps the shared failure call below from running
								// after a success.
								return;
							}
						} catch (JSONException e) {
							Log.w("Photo", "ImageUploadActivity - PasseEnPriveWork - JSONException " + e.getMessage());
			                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - PasseEnPriveWork - JSONException " + e.getMessage(), false);
			    			Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
			    			 afterPassePrive(false);
						}
			    	 }
		    	 // Reached by every path except the 200 success, including error_code replies and
		    	 // non-200 codes.
		    	 afterPassePrive(false);
	    	 } else {
	    		 Toast.makeText(getApplicationContext(), R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
	    		 afterPassePrive(false);
	    	 }
	     }
	}
	
	/**
	 * Performs the same two-pass scaled decode as onActivityResult, with a fixed target of 150 and
	 * no rotation. The bitmap is returned from doInBackground, and this class defines no result
	 * handler.
	 */
	class OptimizeImageWork extends AsyncTask<Uri, Void, Bitmap> {
		InputStream ist = null;
		Bitmap bitmap = null;
		String bmp64 = "";

		@Override
		protected Bitmap doInBackground(Uri... params) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			
			o.inJustDecodeBounds = true;
			try {
				ist = getContentResolver().openInputStream(params[0]);
				// With inJustDecodeBounds set this returns null, so bitmap stays null if the
				// second decode never runs.
				bitmap = BitmapFactory.decodeStream(ist,null,o);
				int scale = 1;
				
				final int REQUIRED_SIZE=150;
				int width_tmp=o.outWidth, height_tmp=o.outHeight;
				
				// With a target of 150, a 1200x900 image gives scale 4. The halves are 600x450,
				// then 300x225, then 150x112, and since 112 is below 150 the loop stops, decoding
				// at 300x225.
				while(true){
				    if(width_tmp/scale/2 < REQUIRED_SIZE || height_tmp/scale/2 < REQUIRED_SIZE) {
				        break;
				    }
				    scale *= 2;
				}
				
				//decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				ist = getContentResolver().openInputStream(params[0]);
				bitmap = BitmapFactory.decodeStream(ist,null, o2);
				ist.close();			
				
					
			} catch (FileNotFoundException e) {
				Log.w("Photo", "ImageUploadActivity - OptimizeImageWork - FileNotFoundException " + e.getMessage());
                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - OptimizeImageWork - FileNotFoundException " + e.getMessage(), false);
			} catch (IOException e) {
				Log.w("Photo", "ImageUploadActivity - OptimizeImageWork - IOException " + e.getMessage());
                AmoureuxApplication.mGaTracker.sendException("ImageUploadActivity - OptimizeImageWork - IOException " + e.getMessage(), false);
			}
			
			// Null when the URI cannot be opened or its content cannot be decoded.
			return bitmap;
		}
	}
}
