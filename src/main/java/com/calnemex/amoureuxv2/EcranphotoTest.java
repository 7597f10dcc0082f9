/*
 * Shows the member's filled photo slots in a grid and keeps it in step with the server.
 * ListePhotosWork reads the filled slots in the background and, on the UI thread, rebuilds the
 * shared photos list, picks emplacementLibre and hides the add button when no slot is free. A grid
 * tap stores the chosen Photo in photoModifiee before handing it to onClickModifier, so the later
 * camera result (request 200) goes to that slot, while a new photo (request 100) goes to
 * emplacementLibre. envoyer decodes a reduced bitmap and passes it, with its rotation, to
 * UploadBitmapWork; afterUpload and afterDelete then trigger a fresh read.
 */
package com.calnemex.amoureuxv2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.calnemex.amoureuxv2.utils.BitmapTools;
import com.calnemex.amoureuxv2.utils.Consts;
import com.calnemex.amoureuxv2.utils.Utils;
import com.calnemex.amoureuxv2.webservices.WebServicePhoto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The member's own photos: one cell per filled slot ("a" = public, the others private). A tap
 * offers to replace or delete that photo; "ajouter" puts a new one in the first free slot.
 */
public class EcranphotoTest extends AmxPhotoActivity {

	/** Slots of the server, the public one first */
	static final String EMPLACEMENTS = "abcdef";

	View ajouter;
	/**
	 * The adapter is given this same list object, so it is cleared and refilled in place, never
	 * replaced, and notifyDataSetChanged follows each change.
	 */
	ArrayList<Photo> photos = new ArrayList<Photo>();
	PhotoListAdapter adapter;
	/** Slot of the camera retake (request 200): its dialog does not send it back */
	Photo photoModifiee;
	/** Slot of a new photo (request 100), null when all are filled */
	String emplacementLibre;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecran_photo_test);
		GridView grille = (GridView) findViewById(R.id.grillePhotos);
		adapter = new PhotoListAdapter(this, photos);
		grille.setAdapter(adapter);
		grille.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				photoModifiee = photos.get(position);
				onClickModifier(photoModifiee);
			}
		});
		ajouter = findViewById(R.id.btnAjouterPhoto);
		ajouter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickAjouter();
			}
		});
		// First read of the slots; the grid stays empty until it returns.
		new ListePhotosWork().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Photo", "EcranphotoTest - onActivityResult " + requestCode + " - " + resultCode);
		// A cancelled pick or capture changes nothing: no upload and no refresh.
		if (resultCode != RESULT_OK)
			return;
		Uri fichierCamera = Utils.getOutputMediaFileUri(Consts.MEDIA_TYPE_IMAGE);
		switch (requestCode) {
			case Consts.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: // galerie (data) ou appareil photo (fichier)
				// A gallery pick returns its Uri in data; a camera capture returns no Uri, so the
				// fixed camera file is read instead.
				envoyer(emplacementLibre, data != null && data.getData() != null ? data.getData() : fichierCamera);
				break;
			case Consts.CAPT_IMG_MODIF_REQCODE:
				envoyer(photoModifiee.emplacement, fichierCamera);
				break;
			case Consts.SELECT_IMG_MODIF_REQCODE: // envoyee, moderation demandee ou passee en prive
				new ListePhotosWork().execute();
				break;
		}
	}

	/** Reads the image, reduced to about Consts.SIZE_MAX_PHOTO, and uploads it into the slot. */
	void envoyer(String emplacement, Uri uri) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, o);
			is.close();
			o.inJustDecodeBounds = false;
			// Integer division of the smaller side, floored at 1: a side 2.5 times SIZE_MAX_PHOTO
			// gives 2, and a side below it gives 0 and so 1, which means full size. A non-image
			// leaves outWidth at -1, which also gives 1, and the decode below then returns null.
			o.inSampleSize = Math.max(1, Math.min(o.outWidth, o.outHeight) / Consts.SIZE_MAX_PHOTO);
			is = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, o);
			is.close();
			if (bmp == null)
				throw new IOException("pas une image");
			Matrix matrix = new Matrix();
			// The bitmap is decoded as stored; only the degrees go into the matrix that is passed
			// along with it.
			matrix.preRotate(BitmapTools.rotationForImage(this, uri));
			Photo photo = new Photo();
			photo.emplacement = emplacement;
			new UploadBitmapWork().execute(photo, bmp, matrix);
		} catch (IOException e) {
			Log.w("Photo", "EcranphotoTest - envoyer - IOException " + e.getMessage());
			Toast.makeText(this, R.string.photo_public_upload_erreur, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void afterDelete(Photo photo) {
		// A null photo leaves the grid as it was; otherwise the slots are read again, so the grid
		// and emplacementLibre follow the server.
		if (photo != null)
			new ListePhotosWork().execute();
	}

	@Override
	public void afterUpload(Photo photo) {
		// Same rule as afterDelete.
		if (photo != null)
			new ListePhotosWork().execute();
	}

	/** The filled slots (WebServicePhoto.getListPhotos, list_photo) */
	class ListePhotosWork extends AsyncTask<Void, Void, char[]> {

		@Override
		protected char[] doInBackground(Void... params) {
			WebServicePhoto wsp = new WebServicePhoto();
			wsp.getListPhotos(AmoureuxApplication.ID);
			// onPostExecute treats a null list as an error.
			return wsp.list_photo;
		}

		@Override
		protected void onPostExecute(char[] liste) {
			Log.d("Photo", "EcranphotoTest - ListePhotosWork " + (liste == null ? null : new String(liste)));
			// On an error the previous grid and emplacementLibre stay as they were.
			if (liste == null) {
				alertErreur();
				return;
			}
			photos.clear();
			emplacementLibre = null;
			// Walks the slots in server order, so the grid is always ordered a to f and the free
			// slot is the first missing one: for the list acd the grid shows a, c, d and
			// emplacementLibre is b; for an empty list it is a.
			for (char c : EMPLACEMENTS.toCharArray()) {
				if (new String(liste).indexOf(c) >= 0) {
					Photo p = new Photo();
					p.emplacement = String.valueOf(c);
					photos.add(p);
				} else if (emplacementLibre == null) {
					emplacementLibre = String.valueOf(c);
				}
			}
			adapter.notifyDataSetChanged();
			// With all six slots filled, emplacementLibre stays null and the add button is hidden.
			ajouter.setVisibility(emplacementLibre == null ? View.GONE : View.VISIBLE);
		}
	}
}
