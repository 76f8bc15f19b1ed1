/*
 * Proposes project files with a common audio or video extension, including m3u8 playlists.
 */
package io.dcloud.editor.html.ext;

/**
 * Audio and video files.
 */
public class MultimediaSpecialListHandler extends ExtensionFileSpecialListHandler {

	public MultimediaSpecialListHandler() {
		super("mp3", "wav", "ogg", "aac", "m4a", "mp4", "webm", "mov", "m3u8");
	}
}
