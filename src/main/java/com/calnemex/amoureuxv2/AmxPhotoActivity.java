/*
 * Abstract base for photo-editing screens: it offers dialogs to add, replace or delete a photo,
 * and three AsyncTasks that send deletions and uploads through WebServiceUploadPhoto. Camera and
 * gallery choices only launch other activities with startActivityForResult, so their images come
 * back through the activity-result callback keyed by request code. Each task shows the shared
 * mProgressDialog in onPreExecute, makes the web call in doInBackground and dismisses the dialog
 * in onPostExecute. It then reports to the abstract afterDelete or afterUpload, passing the photo
 * on success or null on failure.
 */
package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calnemex.amoureuxv2.utils.BitmapTools;
import com.calnemex.amoureuxv2.utils.Consts;
import com.calnemex.amoureuxv2.utils.Utils;
import com.calnemex.amoureuxv2.webservices.WebServiceUploadPhoto;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AmxPhotoActivity extends AmxBaseActivity
{
	/**
	 * Shared by all three tasks: each onPreExecute stores a new dialog here and each onPostExecute
	 * dismisses whichever dialog is stored at that moment.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Suppression de la photo. Cette fonction va etre heritee par les
	 * activites des modification de photos
	 * 
	 * @param pht
	 */
	protected void supprimer_photo(final Photo pht)
	{
		// Deletion always goes through this confirmation; only the positive button starts
		// DeleteImageWork, and the negative button does nothing, so nothing reaches the server
		// until the user confirms.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.supprimer_photo_alert_texte)
				.setTitle(R.string.supprimer_photo_alert)
				.setPositiveButton(R.string.supprimer, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// The task runs the delete off the UI thread and reports back through
						// afterDelete in onPostExecute.
						new DeleteImageWork().execute(pht);
					}
				}).setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						// User clicked Cancel button
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * clic sur la photo - appelle de la boite de dialog
	 * 
	 * @param pht
	 */
	protected void onClickModifier(final Photo pht)
	{
		// Built before the dialog opens, but only the camera choice attaches it; the gallery
		// choice puts the same emplacement on its own intent as a plain extra.
		final Bundle bdlPht = new Bundle();
		bdlPht.putString("emplacement", pht.emplacement);

		AlertDialog.Builder builder = new AlertDialog.Builder(AmxPhotoActivity.this);
		builder.setTitle(R.string.modifier_photo)
				.setItems(R.array.modifier_photo_items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Uri photoUri = null;
								// which is the tapped index in R.array.modifier_photo_items: 0
								// retakes with the camera, 1 picks through ImageUploadActivity, 2
								// deletes; any other index does nothing.
								switch (which)
								{
									case 0: // Photo : camera
										Intent takePicture = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);

										// Putting the file URI in EXTRA_OUTPUT makes the camera
										// app write the full-size image to that file instead of
										// returning only a thumbnail in the result data.
										photoUri = Utils.getOutputMediaFileUri(Consts.MEDIA_TYPE_IMAGE);
										takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
										// The slot goes with the request, as an extra. Request code
										// 200 marks a camera retake of an existing photo, apart
										// from 100 (add) and 250 (ImageUploadActivity).
										takePicture.putExtras(bdlPht);
										startActivityForResult(takePicture,
												Consts.CAPT_IMG_MODIF_REQCODE);
										break;
									case 1://
										// The gallery replacement starts only when external
										// storage is mounted; otherwise this choice closes the
										// dialog with no feedback.
										if (Environment.getExternalStorageState().equals(
												Environment.MEDIA_MOUNTED))
										{
											Intent penIntent = new Intent();
											penIntent.putExtra("emplacement",
													pht.emplacement);
											// The emplacement and a type constant travel as extras
											// to ImageUploadActivity, and the result returns under
											// SELECT_IMG_MODIF_REQCODE.
											penIntent.putExtra("type", Consts.LIST_ITEM_CHOISIR_GALERIE);
											penIntent.setClass(AmxPhotoActivity.this,
													ImageUploadActivity.class);
											startActivityForResult(penIntent,
													Consts.SELECT_IMG_MODIF_REQCODE);
										}
										break;
									case 2:
										// Deleting from this menu opens a second dialog, the
										// confirmation in supprimer_photo, before anything is
										// sent.
										supprimer_photo(pht);
										break;
								}
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * clic sur ajouter - appelle de la boite de dialog
	 * 
	 */
	protected void onClickAjouter()
	{
		// Same dialog pattern as onClickModifier but without a slot. Both choices use
		// CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, so the result handler cannot tell a camera shot
		// from a gallery pick by the request code alone.
		AlertDialog.Builder builder = new AlertDialog.Builder(AmxPhotoActivity.this);
		builder.setTitle(R.string.ajouter_photo)
				.setItems(R.array.ajouter_photo_items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Uri photoUri = null;
								switch (which)
								{
									case 0: // Photo : camera
										Intent takePicture = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);

										photoUri = Utils.getOutputMediaFileUri(Consts.MEDIA_TYPE_IMAGE);
										takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
										startActivityForResult(takePicture,
												Consts.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
										break;

									case 1: // gallerie
										Intent intent = new Intent(Intent.ACTION_PICK);
										intent.setType("image/*");
										startActivityForResult(Intent.createChooser(intent,
												"Select Picture:"),
												Consts.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
										break;

								}
							}

							
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Appelee apres la suppression, avec null en cas d'echec
	 */
	public abstract void afterDelete(Photo photo);

	/**
	 * Suppression de la photo. Pour les traitement suplplementaire
	 * apres suppression, il faudra overrider la fonction afterDelete.
	 * 
	 */
	private class DeleteImageWork extends AsyncTask<Photo, Void, JSONObject>
	{
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI-thread callback.
		 */
		Photo photoSuppr = null;

		@Override
		protected void onPreExecute()
		{
			// The final true makes the dialog indeterminate, so the spinner shows no progress
			// value.
			mProgressDialog = ProgressDialog.show(AmxPhotoActivity.this,
					getString(R.string.patientez), getString(R.string.suppression_encours),
					true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected JSONObject doInBackground(Photo... pht) {
			// Only the first argument is used; any extra photos passed to execute are ignored.
			photoSuppr = pht[0];
			WebServiceUploadPhoto wsup = new WebServiceUploadPhoto();
			return wsup.deletePhoto(photoSuppr.emplacement);
		}

		@Override
		protected void onPostExecute(JSONObject jObj)
		{

			try {
				// Wrapped so that an exception from dismissing, for example when the activity
				// window is already gone, does not stop the result handling below.
				mProgressDialog.dismiss();
			}
			catch (Exception e)
			{
				// on ignore l'erreur de fermeture du dialogue
			}

			// Success needs a non-null reply, no "error_code" key, and "code" equal to "200" in
			// any case. For example {"code":"200"} calls afterDelete(photoSuppr), while
			// {"code":"500"} calls afterDelete(null). A reply holding both "error_code" and
			// "code":"200" still fails, because error_code is checked first. A reply without
			// "code" throws JSONException and is handled as a failure.
			if (jObj != null)
			{
				if (!(jObj.has("error_code")))
				{
					try {
						if (jObj.getString("code").equalsIgnoreCase("200"))
						{
							Toast.makeText(getApplicationContext(),
									R.string.photo_public_delete_ok, Toast.LENGTH_LONG)
									.show();
							afterDelete(photoSuppr);
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									R.string.photo_public_upload_erreur,
									Toast.LENGTH_LONG).show();
							afterDelete(null);
						}
					}
					catch (JSONException e)
					{
						Toast.makeText(getApplicationContext(),
								R.string.photo_public_upload_erreur, Toast.LENGTH_LONG)
								.show();
						afterDelete(null);
						// A parse failure is also logged and sent to mGaTracker as a non-fatal
						// exception (the false flag).
						Log.w("Photo",
								"AmxPhotoActivity - DeleteImageWork - JSONException "
										+ e.getMessage());
						// On envoie l'erreur
						AmoureuxApplication.mGaTracker.sendException(
								"AmxPhotoActivity - DeleteImageWork - JSONException "
										+ e.getMessage(), false);
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							R.string.photo_public_upload_erreur, Toast.LENGTH_LONG)
							.show();
					afterDelete(null);
				}
			}

		}
	}

	/**
	 * Appelee apres l'upload, avec null en cas d'echec
	 */
	public abstract void afterUpload(Photo photo);

	/**
	 * Upload de la photo et affichage anti. Pour les traitement suplplementaire
	 * apres update, il faudra overrider la fonction afterUpload. EX:
	 * affectation de la nouvelle image a une ImageView.
	 * 
	 */
	class UploadImageWork extends AsyncTask<Photo, Void, JSONObject>
	{
		/**
		 * Written in doInBackground after the web call returns, then passed to afterUpload on
		 * success.
		 */
		Photo photoChargee = null;

		@Override
		protected void onPreExecute()
		{
			Log.d("Photo", "AmxPhotoActivity - UploadImageWork - pre");
			mProgressDialog = ProgressDialog.show(AmxPhotoActivity.this,
					getString(R.string.patientez), getString(R.string.upload_encours),
					true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected JSONObject doInBackground(Photo... photos)
		{
			Log.d("Photo", "AmxPhotoActivity - UploadImageWork - do");

			WebServiceUploadPhoto wsup = new WebServiceUploadPhoto();
			// Only the first photo is sent. The whole Photo object goes to sendPhotoPost
			// unchanged.
			JSONObject jObj = wsup.sendPhotoPost(photos[0]);
			photoChargee = photos[0];

			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject jObj)
		{
			Log.d("Photo", "AmxPhotoActivity - UploadImageWork - post "
					+ jObj);
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e)
			{
				// on ignore l'erreur de fermeture du dialogue
			}

			if (jObj != null)
			{
				if (!(jObj.has("error_code")))
				{
					try {
						// Same success rule as the delete task; only the success toast differs.
						if (jObj.getString("code").equalsIgnoreCase("200"))
						{
							Toast.makeText(getApplicationContext(),
									R.string.photo_privee_upload_ok, Toast.LENGTH_LONG)
									.show();
							afterUpload(photoChargee);
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									R.string.photo_public_upload_erreur,
									Toast.LENGTH_LONG).show();
							afterUpload(null);
						}
					}
					catch (JSONException e)
					{
						Log.w("Photo",
								"AmxPhotoActivity - UploadImageWork - JSONException "
										+ e.getMessage());
						// On envoie l'erreur
						AmoureuxApplication.mGaTracker.sendException(
								"AmxPhotoActivity - UploadImageWork - JSONException "
										+ e.getMessage(), false);
						Toast.makeText(getApplicationContext(),
								R.string.photo_public_upload_erreur, Toast.LENGTH_LONG)
								.show();
						afterUpload(null);
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							R.string.photo_public_upload_erreur, Toast.LENGTH_LONG)
							.show();
					afterUpload(null);
				}
			}

		}
	}
	
	
	
	
	
	
	/**
	 * Upload de la photo et affichage anti. Pour les traitement suplplementaire
	 * apres update, il faudra overrider la fonction afterUpload. EX:
	 * affectation de la nouvelle image a une ImageView.
	 * 
	 */
	class UploadBitmapWork extends AsyncTask<Object, Void, JSONObject>
	{
		/**
		 * Filled only at the end of a completed background run. The local variable of the same
		 * name in doInBackground shadows it, so the assignment on this.photoChargee is what makes
		 * the photo reach onPostExecute.
		 */
		Photo photoChargee = null;

		@Override
		protected void onPreExecute()
		{
			Log.d("Photo", "AmxPhotoActivity - UploadImageWork - pre");
			mProgressDialog = ProgressDialog.show(AmxPhotoActivity.this,
					getString(R.string.patientez), getString(R.string.upload_encours),
					true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected JSONObject doInBackground(Object... params)
		{
			Log.d("Photo", "AmxPhotoActivity - UploadImageWork - do");
			JSONObject jObj = null;
			// execute must receive exactly a Photo, a Bitmap and a Matrix in that order; any other
			// order or type throws ClassCastException in the background thread.
			Photo photoChargee = (Photo)params[0];
			Bitmap bmpCharge = (Bitmap)params[1];
			Matrix matrix = (Matrix)params[2];
			try
			{
			// Applies the matrix (for example a rotation) to the whole source bitmap and yields a
			// new bitmap, with filtering on to smooth the transform.
			bmpCharge = Bitmap.createBitmap(bmpCharge, 0, 0,
					bmpCharge.getWidth(), bmpCharge.getHeight(), matrix, true);
					// The Base64 text is stored on the photo itself, so sendPhotoPost uploads the
					// transformed image.
					photoChargee.bmp64 = BitmapTools
							.encodeTobase64(bmpCharge);
					WebServiceUploadPhoto wsup = new WebServiceUploadPhoto();
					jObj = wsup.sendPhotoPost(photoChargee);
					this.photoChargee = photoChargee;
				
			// The transformed bitmap is recycled once its Base64 copy is on the photo, freeing its
			// pixel memory before the task returns.
			if (bmpCharge != null)
			{
				bmpCharge.recycle();
			}
			}
			catch (OutOfMemoryError e) {

				// Running out of memory while transforming or encoding is caught and reported to
				// Crashlytics. jObj then stays null, so onPostExecute reports the failure through
				// afterUpload(null).
				Crashlytics.logException(e);
			}
			
			
			
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject jObj)
		{
			Log.d("Photo", "AmxPhotoActivity - UploadImageWork - post "
					+ jObj);
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e)
			{
				// on ignore l'erreur de fermeture du dialogue
			}

			if (jObj != null)
			{
				if (!(jObj.has("error_code")))
				{
					try {
						if (jObj.getString("code").equalsIgnoreCase("200"))
						{
							Toast.makeText(getApplicationContext(),
									R.string.photo_privee_upload_ok, Toast.LENGTH_LONG)
									.show();
							afterUpload(photoChargee);
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									R.string.photo_public_upload_erreur,
									Toast.LENGTH_LONG).show();
							afterUpload(null);
						}
					}
					catch (JSONException e)
					{
						Toast.makeText(getApplicationContext(),
								R.string.photo_public_upload_erreur, Toast.LENGTH_LONG)
								.show();
						Log.w("Photo",
								"AmxPhotoActivity - UploadImageWork - JSONException "
										+ e.getMessage());
						// On envoie l'erreur
						AmoureuxApplication.mGaTracker.sendException(
								"AmxPhotoActivity - UploadImageWork - JSONException "
										+ e.getMessage(), false);
						afterUpload(null);
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							R.string.photo_public_upload_erreur, Toast.LENGTH_LONG)
							.show();
					afterUpload(null);
				}
			}
			else
			{
				// A null reply, including the out-of-memory case, shows the error toast and calls
				// afterUpload(null).
				Toast.makeText(getApplicationContext(),
						R.string.photo_public_upload_erreur, Toast.LENGTH_LONG)
						.show();
				afterUpload(null);
			}

			
			
		}
	}
}
