/*
 * Describes a page that is passed between activities as a Serializable intent extra;
 * BlobBaseActivity reads it back from the "page" extra.
 */
package app.bear.reader.common.model;

import java.io.Serializable;

/** A page of a book: its content path under the book's assets, and its size. */
public class PageData implements Serializable {
	public final String contentPath;
	public final Size size;

	public PageData(String contentPath, int width, int height) {
		this.contentPath = contentPath;
		this.size = new Size(width, height);
	}

	public String getContentPath() {
		return contentPath;
	}

	/**
	 * Also Serializable because PageData serializes its size field; without it, writing a PageData
	 * would throw NotSerializableException.
	 */
	public static class Size implements Serializable {
		public final int width;
		public final int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
