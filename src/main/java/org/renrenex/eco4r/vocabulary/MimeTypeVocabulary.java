/*
 * Groups mime types into four public lists by which datastreams can be sorted into supplement
 * kinds: video, compressed archive, spreadsheet or table, and unknown binary.
 */
package org.renrenex.eco4r.vocabulary;

/**
 * Mime types by which supplement datastreams are labelled.
 */
public class MimeTypeVocabulary {

	public static final String[] VIDEO_MIMETYPES = { "video/mpeg", "video/mp4",
			"video/quicktime", "video/x-msvideo", "video/x-flv", "video/ogg",
			"video/webm" };

	public static final String[] COMPRESSED_MIMETYPES = { "application/zip",
			"application/x-gzip", "application/gzip", "application/x-tar",
			"application/x-rar-compressed", "application/x-7z-compressed" };

	/**
	 * Covers plain CSV as well as spreadsheet and desktop database formats.
	 */
	public static final String[] DATABASE_MIMETYPES = { "text/csv",
			"application/vnd.ms-excel",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.oasis.opendocument.spreadsheet",
			"application/vnd.ms-access" };

	/**
	 * Holds only the generic binary type.
	 */
	public static final String[] UNKNOWN_MIMETYPES = { "application/octet-stream" };

}
