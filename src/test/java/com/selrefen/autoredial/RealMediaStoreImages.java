package com.selrefen.autoredial;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Host part: Robolectric answers MediaStore.Images.Media.getBitmap with a made-up bitmap for any
 * URI. This runs Android's own getBitmap instead, which reads the photo through the
 * ContentResolver as a phone does, so a contact without a photo ends in FileNotFoundException.
 * Registered in robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaStoreImages {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
		return reflector(MediaReflector.class).getBitmap(resolver, uri);
	}

	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver resolver, Uri uri);
	}
}
