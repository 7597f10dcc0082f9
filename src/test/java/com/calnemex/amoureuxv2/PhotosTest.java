/*
 * Exercises the member's photo screen, reached from a home tile, against the server's per-member
 * photo slots a to f: adding from the gallery or the camera, replacing a slot, deleting, and the
 * answers to a refused public photo. The pictures are solid-colour JPEGs the test makes itself,
 * handed to the app either through a registered content URI or by writing them to the camera's
 * output file. Results go back to the screens through receiveResult, as Android would deliver
 * them. Each check reads the server's state through slots() and photo() and, where the picture
 * matters, the colour at the centre of the grid cell.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnemex.amoureuxv2.webservices.WebServiceUploadPhoto;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/** J33: my photos (EcranphotoTest on AmxPhotoActivity, ImageUploadActivity, module photo of the API stand-in). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends AppTestBase {

	/**
	 * Counter for gallery URIs; it is static, so every picture of the run gets its own URI.
	 */
	private static int galerie = 0;

	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void myPhotosFromHomeAddFromGallery() throws Exception {
		EcranphotoTest photos = openPhotos("1027");
		String avant = slots("1027");
		click(photos, R.id.btnAjouterPhoto);
		// Item 1 of the add dialog is the gallery; the app wraps its ACTION_PICK in a chooser,
		// whose inner intent is read from EXTRA_INTENT.
		choose(1);
		IntentForResult pick = started(photos);
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(Color.RED)));
		// One more grid cell than there were slots before marks the end of the upload.
		waitUntil("the new slot", () -> grid(photos).getAdapter().getCount() == avant.length() + 1);
		String apres = slots("1027");
		// Deleting the old letters leaves the new one: "ab" before and "abd" after give "d".
		String nouveau = apres.replaceAll("[" + avant + "]", "");
		assertEquals(1, nouveau.length());
		assertTrue(photo("1027", nouveau).getInt("uploaded") > 0);
		// The test takes the grid to show the slots in the server's letter order, so the index in
		// the slot string is the grid position.
		int pos = apres.indexOf(nouveau);
		waitUntil("the uploaded photo shown", () -> shows(photos, pos, Color.RED));
		new WebServiceUploadPhoto().deletePhoto(nouveau); // 1027 back as seeded
	}

	@Test
	public void replaceByCameraOrGallery() throws Exception {
		EcranphotoTest photos = openPhotos("1028");
		// v is the slot's version on the server, which rises by one with each upload below; optInt
		// gives 0 when it is missing.
		int v = photo("1028", "a").optInt("v");
		// camera retake (request 200): the image is in EXTRA_OUTPUT, the result carries no data
		tap(photos, 0);
		choose(0);
		IntentForResult cam = started(photos);
		assertEquals(200, cam.requestCode);
		assertEquals("a", cam.intent.getStringExtra("emplacement"));
		shadowOf(photos).receiveResult(cam.intent, Activity.RESULT_OK, cameraImage(cam.intent, Color.BLUE));
		waitUntil("the retake on the server", () -> photo("1028", "a").optInt("v") == v + 1);
		waitUntil("the retake shown", () -> shows(photos, 0, Color.BLUE));
		// gallery: ImageUploadActivity opens the gallery, not the camera
		ImageUploadActivity up = replaceFromGallery(photos, 0, Color.GREEN);
		// ImageUploadActivity finishes once the upload is done; its result marks the photo as
		// public, and the server's version has risen by two.
		waitUntil("the upload", up::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
		assertTrue(shadowOf(up).getResultIntent().getBooleanExtra("public", false));
		assertEquals(v + 2, photo("1028", "a").optInt("v"));
		// The upload's result is handed back to the photo screen as if that activity had returned,
		// which makes the grid show the new picture.
		shadowOf(photos).receiveResult(up.getIntent(), Activity.RESULT_OK, shadowOf(up).getResultIntent());
		waitUntil("the new photo shown", () -> shows(photos, 0, Color.GREEN));
		// ImageUploadActivity's own camera, whose result has no data URI, uploads instead of waiting
		ImageUploadActivity upCam = Robolectric.buildActivity(ImageUploadActivity.class,
				new Intent(photos, ImageUploadActivity.class).putExtra("emplacement", "a")).setup().get();
		// Built with only a slot letter, the activity first starts its own camera capture.
		IntentForResult cam2 = started(upCam);
		shadowOf(upCam).receiveResult(cam2.intent, Activity.RESULT_OK, cameraImage(cam2.intent, Color.BLUE));
		waitUntil("the camera upload", upCam::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upCam).getResultCode());
		assertEquals(v + 3, photo("1028", "a").optInt("v"));
	}

	@Test
	public void addByCameraThenDelete() throws Exception {
		EcranphotoTest photos = openPhotos("1029");
		String avant = slots("1029");
		click(photos, R.id.btnAjouterPhoto);
		choose(0);
		IntentForResult cam = started(photos);
		shadowOf(photos).receiveResult(cam.intent, Activity.RESULT_OK, cameraImage(cam.intent, Color.BLUE));
		waitUntil("the new slot", () -> grid(photos).getAdapter().getCount() == avant.length() + 1);
		String nouveau = slots("1029").replaceAll("[" + avant + "]", "");
		// The new slot's index in the letter string is its grid position; item 2 of its dialog is
		// delete, which is then confirmed with the positive button.
		tap(photos, slots("1029").indexOf(nouveau));
		choose(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the slot removed", () -> grid(photos).getAdapter().getCount() == avant.length());
		assertEquals("Photo supprimée", lastToast());
		// The server's slots match those from before the test, so nothing is left to clean up.
		assertEquals(avant, slots("1029"));
	}

	@Test
	public void refusedPublicPhotoGoesToModerationOrPrivate() throws Exception {
		EcranphotoTest photos = openPhotos("1004");
		String avant = slots("1004");
		// Reads the server's moderation counter for 1004 before the refusal, to see the request
		// add exactly one.
		int moderation = stub("/_state?member=1004").getInt("moderation");
		ImageUploadActivity up = replaceFromGallery(photos, 0, Color.RED);
		waitUntil("the refusal", () -> refusal() != null);
		// Item 0 of the refusal list asks for moderation: the result carries tmp and the counter
		// rises by one.
		shadowOf(refusal()).clickOnItem(0);
		waitUntil("the moderation request", up::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
		assertTrue(shadowOf(up).getResultIntent().getBooleanExtra("tmp", false));
		assertEquals(moderation + 1, stub("/_state?member=1004").getInt("moderation"));

		up = replaceFromGallery(photos, 0, Color.RED);
		waitUntil("the refusal", () -> refusal() != null);
		// Item 1 moves the picture to the private space, which takes one new slot letter.
		shadowOf(refusal()).clickOnItem(1);
		waitUntil("the move", up::isFinishing);
		assertEquals("Photo ajoutée à votre espace privé", lastToast());
		assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
		assertTrue(shadowOf(up).getResultIntent().getBooleanExtra("passePrive", false));
		String prive = slots("1004").replaceAll("[" + avant + "]", "");
		assertEquals(1, prive.length());
		shadowOf(photos).receiveResult(up.getIntent(), Activity.RESULT_OK, shadowOf(up).getResultIntent());
		waitUntil("the private photo listed", () -> grid(photos).getAdapter().getCount() == avant.length() + 1);
		new WebServiceUploadPhoto().deletePhoto(prive); // 1004 back as seeded
	}

	@Test
	public void fullPrivateSpaceRefusesTheMove() throws Exception {
		EcranphotoTest photos = openPhotos("1003");
		// For member 1003 the add button is hidden, and moving the refused photo is refused as
		// well, with RESULT_CANCELED and the slots unchanged.
		assertFalse(photos.findViewById(R.id.btnAjouterPhoto).isShown());
		String avant = slots("1003");
		ImageUploadActivity up = replaceFromGallery(photos, 0, Color.RED);
		waitUntil("the refusal", () -> refusal() != null);
		shadowOf(refusal()).clickOnItem(1);
		waitUntil("the answer", up::isFinishing);
		assertEquals("Votre espace privé est plein", lastToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
		assertEquals(avant, slots("1003"));
	}

	/** Home's photos tile, then the slots the server holds. */
	private EcranphotoTest openPhotos(String id) throws Exception {
		click(login(id, "pass" + id), R.id.btnHomeAide);
		EcranphotoTest photos = follow(EcranphotoTest.class);
		// n is the slot count on the server, which the grid must reach.
		int n = slots(id).length();
		// Child views are awaited too, so tap() finds a laid-out cell; the loop after this drains
		// the activities started for result so far, so that started() next returns the one the
		// test triggers.
		waitUntil("the slots", () -> grid(photos).getAdapter().getCount() == n && grid(photos).getChildCount() > 0);
		while (shadowOf(photos).getNextStartedActivityForResult() != null) ; // Home's own starts
		return photos;
	}

	/** Modify dialog of a slot, gallery item: ImageUploadActivity opens the gallery and gets a picture. */
	private ImageUploadActivity replaceFromGallery(EcranphotoTest photos, int pos, int color) throws Exception {
		tap(photos, pos);
		choose(1);
		IntentForResult r = started(photos);
		// Request 250 starts ImageUploadActivity, which the test builds from the same intent; this
		// activity asks the chooser for ACTION_GET_CONTENT rather than ACTION_PICK.
		assertEquals(250, r.requestCode);
		ImageUploadActivity up = Robolectric.buildActivity(ImageUploadActivity.class, r.intent).setup().get();
		IntentForResult pick = started(up);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(up).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(color)));
		return up;
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.grillePhotos);
	}

	private static void tap(EcranphotoTest photos, int pos) {
		GridView g = grid(photos);
		// Uses the child at index pos, which matches the position only while the grid's first
		// visible position is 0.
		g.performItemClick(g.getChildAt(pos), pos, pos);
	}

	private static void choose(int item) {
		// Clicks item n of the newest list dialog; for a slot, 0 is the camera, 1 the gallery and
		// 2 delete, as the tests above use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static AlertDialog refusal() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null until the newest dialog is the refusal, so waitUntil can poll it.
		return d != null && "Votre photo publique a été refusée".equals(shadowOf(d).getTitle().toString()) ? d : null;
	}

	private static IntentForResult started(Activity a) {
		// A one-element array lets the lambda hand out the intent; each poll removes one intent
		// from the shadow's queue.
		IntentForResult[] r = new IntentForResult[1];
		waitUntil("an activity started for result", () -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		return r[0];
	}

	private static boolean shows(EcranphotoTest photos, int pos, int color) {
		GridView g = grid(photos);
		// setSelection brings the cell among the laid-out children, which are indexed from the
		// first visible position; returning false while the cell or its bitmap is missing lets the
		// caller keep waiting.
		g.setSelection(pos);
		View cell = g.getChildAt(pos - g.getFirstVisiblePosition());
		if (cell == null) return false;
		Drawable d = ((ImageView) cell.findViewById(R.id.image)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		if (b == null) return false;
		// JPEG shifts colours slightly, so the centre pixel passes when the three channel
		// differences sum to less than 60: red (255, 0, 0) read back as (250, 4, 3) gives 5 + 4 +
		// 3 = 12.
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
				+ Math.abs(Color.blue(p) - Color.blue(color)) < 60;
	}

	private static byte[] jpeg(int color) {
		// Saves a 400 by 300 solid bitmap as JPEG at quality 90; the native graphics mode is what
		// gives it real pixels to compress.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A picture of the gallery, as its content URI. */
	private Uri galleryImage(int color) {
		byte[] data = jpeg(color);
		// The pre-increment makes the first URI end in 1 and every later one new; the supplier
		// opens a fresh stream of the same bytes each time the app reads.
		Uri uri = Uri.parse("content://media/external/images/media/" + (++galerie));
		shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
		return uri;
	}

	/** The camera writes its picture where the app asked (EXTRA_OUTPUT) and returns no data. */
	private static Intent cameraImage(Intent capture, int color) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(out);
		// The picture goes to the path of the URI the app supplied, so the app must read it from
		// there.
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			f.write(jpeg(color));
		}
		return null;
	}

	/** The filled slots on the server, in order (a = public). */
	private static String slots(String id) {
		JSONObject ph = stub("/_state?member=" + id).optJSONObject("member").optJSONObject("photos");
		StringBuilder s = new StringBuilder();
		// Scans a to f in order, so filled slots a, c and d give "acd".
		for (char c : "abcdef".toCharArray())
			if (ph.has(String.valueOf(c))) s.append(c);
		return s.toString();
	}

	private static JSONObject photo(String id, String slot) {
		// optJSONObject gives null for an empty slot.
		return stub("/_state?member=" + id).optJSONObject("member").optJSONObject("photos").optJSONObject(slot);
	}
}
