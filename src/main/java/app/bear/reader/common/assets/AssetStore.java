/*
 * Reads one book asset as UTF-8 text and turns any I/O failure, a missing asset included, into a
 * null result instead of an exception.
 */
package app.bear.reader.common.assets;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Reads the book's text assets. Paths are taken relative to the assets folder "book/", so
 * "../js/polar.js" is "js/polar.js".
 */
public class AssetStore {
	public final AssetManager assets;

	public AssetStore(AssetManager assets) {
		this.assets = assets;
	}

	/** The asset's text, or null when there is none. */
	public String read(String path) {
		// Resolving against "book/" also normalises dot segments, so "ch1/page.html" becomes
		// "book/ch1/page.html"; a path that is not a legal URI reference, such as one containing a
		// space, makes URI.create throw IllegalArgumentException rather than return null.
		String assetPath = URI.create("book/").resolve(path).getPath();
		try (InputStream input = assets.open(assetPath)) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			// Decoding once at the end means a multi-byte character split across two 8192-byte
			// reads is still decoded whole.
			return output.toString(StandardCharsets.UTF_8.name());
		} catch (IOException ex) {
			return null;
		}
	}
}
