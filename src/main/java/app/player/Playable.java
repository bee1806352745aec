/*
 * Immutable description of one media item: id, URL, MIME type, an image duration, and further
 * strings, flags and an optional remote file. equals and hashCode cover every field, so items with
 * the same values compare equal. withRemoteFile returns a copy in which only the remote file
 * differs.
 */
package app.player;

import storage.RemoteFile;

import java.util.Objects;

public final class Playable {
	public final String id;
	public final String url;
	public final String mime;
	/**
	 * Set to 5000 by the masked constructor when bit 0x08 is set.
	 */
	public final long imageDurationMs;
	public final String fingerprint;
	public final String host;
	public final boolean externalMedia;
	public final boolean audioFocus;
	public final boolean detectHttpType;
	public final RemoteFile remoteFile;

	public Playable(String id, String url, String mime, long imageDurationMs, String fingerprint, String host, boolean externalMedia, boolean audioFocus, boolean detectHttpType, RemoteFile remoteFile) {
		this.id = id;
		this.url = url;
		this.mime = mime;
		this.imageDurationMs = imageDurationMs;
		this.fingerprint = fingerprint;
		this.host = host;
		this.externalMedia = externalMedia;
		this.audioFocus = audioFocus;
		this.detectHttpType = detectHttpType;
		this.remoteFile = remoteFile;
	}

	// Each set bit of defaultsMask replaces the matching argument with its default.
	public Playable(String id, String url, String mime, long imageDurationMs, String fingerprint, String host, boolean externalMedia, boolean audioFocus, boolean detectHttpType, RemoteFile remoteFile, int defaultsMask) {
		// Bits 0x08 through 0x200 cover the fourth through tenth arguments; id, url and mime are
		// always used as given. Example: mask 0x18 gives imageDurationMs 5000 and an empty
		// fingerprint and keeps the other arguments.
		this(id, url, mime, (defaultsMask & 8) != 0 ? 5_000L : imageDurationMs, (defaultsMask & 0x10) != 0 ? "" : fingerprint, (defaultsMask & 0x20) != 0 ? "" : host, (defaultsMask & 0x40) != 0 ? false : externalMedia, (defaultsMask & 0x80) != 0 ? false : audioFocus, (defaultsMask & 0x100) != 0 ? false : detectHttpType, (defaultsMask & 0x200) != 0 ? null : remoteFile);
	}

	@Override public final int hashCode() {
		// Folds the fields in declaration order with the multiply-by-31 scheme. Booleans add 1 or
		// 0, and a null remote file adds 0.
		int result = id.hashCode();
		result = result * 31 + url.hashCode();
		result = result * 31 + mime.hashCode();
		result = result * 31 + Long.hashCode(imageDurationMs);
		result = result * 31 + fingerprint.hashCode();
		result = result * 31 + host.hashCode();
		result = result * 31 + (externalMedia ? 1 : 0);
		result = result * 31 + (audioFocus ? 1 : 0);
		result = result * 31 + (detectHttpType ? 1 : 0);
		return result * 31 + (remoteFile == null ? 0 : remoteFile.hashCode());
	}

	@Override public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof Playable)) return false;
		Playable that = (Playable)other;
		if (!Objects.equals(id, that.id)) return false;
		if (!Objects.equals(url, that.url)) return false;
		if (!Objects.equals(mime, that.mime)) return false;
		// Primitive fields compare by value and object fields through Objects.equals, over the
		// same fields hashCode uses.
		if (imageDurationMs != that.imageDurationMs) return false;
		if (!Objects.equals(fingerprint, that.fingerprint)) return false;
		if (!Objects.equals(host, that.host)) return false;
		if (externalMedia != that.externalMedia) return false;
		if (audioFocus != that.audioFocus) return false;
		if (detectHttpType != that.detectHttpType) return false;
		if (!Objects.equals(remoteFile, that.remoteFile)) return false;
		return true;
	}

	@Override
	public final String toString() {
		return "Playable(id=" + id + ", url=" + url + ", mime=" + mime + ", imageDurationMs=" + imageDurationMs + ", fingerprint=" + fingerprint + ", host=" + host + ", externalMedia=" + externalMedia + ", audioFocus=" + audioFocus + ", detectHttpType=" + detectHttpType + ", remoteFile=" + remoteFile + ")";
	}

	/**
	 * Copies every field of playable except the remote file, which is replaced by the argument,
	 * null included.
	 */
	public static Playable withRemoteFile(Playable playable, RemoteFile remoteFile) {
		return new Playable(playable.id, playable.url, playable.mime, playable.imageDurationMs, playable.fingerprint, playable.host, playable.externalMedia, playable.audioFocus, playable.detectHttpType, remoteFile);
	}
}
