/*
 * Static helpers with no shared state: hex digests, checks of form input, and the fixed file the
 * camera writes to.
 */
package com.calnemex.amoureuxv2.utils;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;

import com.calnemex.amoureuxv2.webservices.WebService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers: hashes, input checks, the camera output file and the billing key.
 */
public class Utils {

	public static final String TAG = "Utils";

	/** SHA-1 of the UTF-8 text, in lower-case hexadecimal (40 characters). */
	public static String sha1(String text) throws NoSuchAlgorithmException {
		// Unlike md5, a missing algorithm reaches the caller as an exception.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** MD5 of the UTF-8 text, in lower-case hexadecimal (32 characters). */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// On a platform without MD5 the caller gets an empty string rather than an exception.
			Log.w(TAG, "md5 NoSuchAlgorithmException " + e.getMessage());
			return "";
		}
	}

	private static String toHex(byte[] b) {
		try {
			return WebService.byteArrayToHexString(b);
		} catch (Exception e) {
			// byteArrayToHexString declares Exception but throws none
			return "";
		}
	}

	/** E-mail address syntax check. */
	public static boolean isValiEmail(String email) {
		// Null is rejected here instead of failing in the matcher.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** True when the text is one or more digits. */
	public static boolean containsOnlyNumbers(String str) {
		// Throws on null; an empty string gives false, since + needs at least one digit, and only
		// ASCII 0-9 count.
		return (str.matches("[0-9]+"));
	}

	/** True only for a real date written exactly dd/MM/yyyy. */
	public static boolean isValidBirth(String birth) {
		// The pattern forces a two-digit day and month and a four-digit year, which the parser
		// alone would not: it would accept 1/2/90, or extra text after the date.
		if (birth == null || !birth.matches("[0-9]{2}/[0-9]{2}/[0-9]{4}")) {
			return false;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
		// Non-lenient parsing rejects dates that do not exist, so 31/02/1990 passes the pattern
		// but fails here, as does 00/01/1990.
		formatter.setLenient(false);
		try {
			formatter.parse(birth);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * file:// Uri where the camera writes a new picture (type Consts.MEDIA_TYPE_IMAGE). The name
	 * is fixed, so every call gives the same Uri and the result handler can find the file again.
	 * Null for another type or when the folder cannot be made.
	 */
	public static Uri getOutputMediaFileUri(int type) {
		if (type != Consts.MEDIA_TYPE_IMAGE) {
			return null;
		}
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "Amoureux");
		// An existing folder is used as is; mkdirs is tried only when it is missing.
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "getOutputMediaFileUri - cannot create " + dir);
			return null;
		}
		// Each capture overwrites the same file; the file itself need not exist yet.
		return Uri.fromFile(new File(dir, "IMG_amoureux.jpg"));
	}

	/** Billing key, still in its stored form. */
	public static String encglgk() {
		return Consts.getKey("");
	}

	/** Hands the key on unchanged. */
	public static String decryptChaine(String chaine) {
		return chaine;
	}
}
