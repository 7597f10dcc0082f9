package com.calnemex.amoureuxv2;

/**
 * The member's own photos. Placeholder: the screen is written later.
 */
public class EcranphotoTest extends AmxPhotoActivity {

	@Override
	public void afterDelete(Photo photo) {
	}

	@Override
	public void afterUpload(Photo photo) {
	}
}
