/*
 * Builds and validates the media a sender asks this receiver to play: a Playable, the sender's
 * play id, and the name and details shown on the panel. The three Factory methods match the three
 * load packet types: a free stream URL, a URL tied to the paired state's fingerprint and remote
 * host, and a remote storage entry. Each one throws IllegalArgumentException or JSONException when
 * a field is missing or out of range, so the caller gets either complete media or an exception.
 */
package app.airplay;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.player.Playable;
import app.player.UrlCache;
import storage.RemoteFile;
import app.transfer.CastFeature;

// Media received from the remote device for playback
public final class ReceiverMedia {
  public final Playable item;
  public final String playId;
  public final String name;
  public final String details;

  public ReceiverMedia(Playable item, String playId, String name, String details) {
    this.item = item;
    this.playId = playId;
    this.name = name;
    this.details = details;
  }

  public static final class Factory {
    /**
     * Trims the payload's url, validates it, and builds a stream Playable whose name is the
     * normalized URL. The mime type is fixed to video/mp4.
     */
    public static ReceiverMedia fromOpenStream(JSONObject o) throws URISyntaxException, JSONException {
      String title, url, playId;
      String raw = kotlin.text.StringsKt.trim(o.getString("url")).toString();
      String cleaned = null;
      // Accepts only http(s), rtmp and rtsp URLs with a host, a valid port, no fragment,
      // no whitespace or control characters and at most 4096 bytes once normalized
      if (raw.length() != 0) {
        boolean hasInvalidChar = false;
        for (int i = 0; i < raw.length(); i++) {
          char c = raw.charAt(i);
          if (kotlin.text.CharsKt.isWhitespace(c) || Character.isISOControl(c)) {
            hasInvalidChar = true;
            break;
          }
        }
        if (!hasInvalidChar) {
          // Any parsing failure leaves cleaned null, so the payload is rejected below instead of
          // surfacing a URISyntaxException.
          try {
            URI parsed = new URI(raw);
            String scheme = parsed.getScheme();
            if (scheme != null) {
              String lowerScheme = scheme.toLowerCase(Locale.ROOT);
              if (kotlin.collections.CollectionsKt.listOf(new String[]{"http", "https", "rtmp", "rtsp"}).contains(lowerScheme)) {
                String host = parsed.getHost();
                if (host != null && host.length() != 0) {
                  int port = parsed.getPort();
                  // getPort is -1 when the URL has no port, so that passes, while port 0 is
                  // refused. User info is allowed only for rtsp.
                  if (-1 <= port && port < 65536 && port != 0
                      && parsed.getRawFragment() == null
                      && (parsed.getRawUserInfo() == null || kotlin.jvm.internal.Intrinsics.areEqual(lowerScheme, "rtsp"))) {
                    // The lowercased scheme is joined to everything from the first colon of the
                    // raw text, so an input starting HTTPS: keeps its rest but gets https as its
                    // scheme. toASCIIString then percent-encodes any non-ASCII characters before
                    // the 4096-byte limit is checked.
                    String ascii = new URI(lowerScheme + raw.substring(kotlin.text.StringsKt.indexOf(raw, ':', 0, false))).toASCIIString();
                    if (ascii.getBytes(kotlin.text.Charsets.UTF_8).length <= 4096) {
                      cleaned = ascii;
                    }
                  }
                }
              }
            }
          } catch (Throwable e) {
            cleaned = null;
          }
        }
      }
      title = url = cleaned;
      // A rejected URL fails before playId is read, so a payload with a bad url and no playId
      // reports the URL error.
      if (title == null) {
        throw new IllegalArgumentException("Required value was null.");
      }
      playId = o.getString("playId");
      int length = playId.length();
      // playId must be 1 to 64 characters long. An empty id or a 65-character one is rejected.
      if (1 <= length && length < 65) {
        URI uri = new URI(title);
        String scheme = uri.getScheme();
        // The scheme is already lowercase here, so http and https give true and rtmp and rtsp give
        // false.
        boolean isDirectStream = kotlin.collections.CollectionsKt.listOf(new String[]{"http", "https"}).contains(scheme);
        return new ReceiverMedia(new Playable(playId, title, "video/mp4", 0, null, null, true, true, isDirectStream, null, 568), playId, title, "");
      } else {
        title = "Failed requirement.";
        throw new IllegalArgumentException(title.toString());
      }
    }

    /**
     * The payload supplies the mime type, play id, media id and URL, and the state supplies the
     * fingerprint and remote host stored in the Playable. The URL is registered with UrlCache
     * against that host before the media is returned.
     */
    public static ReceiverMedia fromLoad(JSONObject o, JSONObject o2) throws UnknownHostException, JSONException {
      String name, details;
      String playId;
      String mime;
      mime = o.getString("mimeType");
      if (!(kotlin.text.StringsKt.startsWith(mime, "image/", false) || kotlin.text.StringsKt.startsWith(mime, "video/", false) || kotlin.text.StringsKt.startsWith(mime, "audio/", false))) {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      playId = o.getString("playId");
      int playIdLength = playId.length();
      if (!(1 <= playIdLength && playIdLength < 65)) {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      // imageDurationMs defaults to 5000 and must lie between 1000 and 3600000 inclusive, so 500
      // or 3600001 is rejected. The check runs for every mime type.
      long durationMs = o.optLong("imageDurationMs", 5000);
      if (!(1000 <= durationMs && durationMs < 3600001)) {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      Playable item = new Playable(o.getString("mediaId"), o.getString("url"), mime, durationMs, o2.getString("fingerprint"), o2.getString("remoteHost"), false, false, false, null, 960);
      UrlCache.put(item.url, item.host);
      // Both fields are optional (optString gives "") and are cut to their first 256 and 512
      // characters.
      name = kotlin.text.StringsKt.take(o.optString("name"), 256);
      details = kotlin.text.StringsKt.take(o.optString("details"), 512);
      return new ReceiverMedia(item, playId, name, details);
    }

    /**
     * CastFeature.parseStorage runs first, so a malformed storage entry fails before the mime type
     * and play id are checked. The Playable carries the parsed RemoteFile and a URL made of a
     * fixed remote-storage prefix and the media id.
     */
    public static ReceiverMedia fromRemoteStorage(JSONObject o) throws JSONException {
      RemoteFile remoteFile = CastFeature.parseStorage(o);
      String mime = o.getString("mimeType");
      if (!(kotlin.text.StringsKt.startsWith(mime, "image/", false) || kotlin.text.StringsKt.startsWith(mime, "video/", false) || kotlin.text.StringsKt.startsWith(mime, "audio/", false))) {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      String mediaId = o.getString("mediaId");
      String playId = o.getString("playId");
      int playIdLength = playId.length();
      if (!(1 <= playIdLength && playIdLength < 65)) {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      String url = "remote-storage://file/".concat(mediaId);
      Playable item = new Playable(mediaId, url, mime, 0, null, null, false, true, false, remoteFile, 376);
      // Unlike fromLoad, the name is required here and the details are always empty.
      String name = kotlin.text.StringsKt.take(o.getString("name"), 256);
      return new ReceiverMedia(item, playId, name, "");
    }
  }

  public static ReceiverMedia copy(ReceiverMedia receiverMedia, String name, String details, int flagCopyName) {
    Playable item = null;
    String playId = null;
    if ((flagCopyName & 1) != 0) {
      item = receiverMedia.item;
    }
    if ((flagCopyName & 2) != 0) {
      playId = receiverMedia.playId;
    }
    if ((flagCopyName & 4) != 0) {
      name = receiverMedia.name;
    }
    if ((flagCopyName & 8) != 0) {
      details = receiverMedia.details;
    }
    receiverMedia.getClass();
    return new ReceiverMedia(item, playId, name, details);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof ReceiverMedia))
      return false;
    ReceiverMedia receiverMedia = (ReceiverMedia)object;
    if (!kotlin.jvm.internal.Intrinsics.areEqual(item, receiverMedia.item)) {
      return false;
    } else {
      if (!kotlin.jvm.internal.Intrinsics.areEqual(playId, receiverMedia.playId)) {
        return false;
      } else {
        if (!kotlin.jvm.internal.Intrinsics.areEqual(name, receiverMedia.name)) {
          return false;
        } else {
          if (!kotlin.jvm.internal.Intrinsics.areEqual(details, receiverMedia.details)) {
            return false;
          } else {
            return true;
          }
        }
      }
    }
  }

  @Override
  public int hashCode() {
    int iHashCode;
    int i;
    iHashCode = util.HashCombiner.combine(playId, item.hashCode() * 31, 31);
    i = util.HashCombiner.combine(name, iHashCode, 31);
    return details.hashCode() + i;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ReceiverMedia(item=");
    sb.append(item);
    sb.append(", playId=");
    sb.append(playId);
    sb.append(", name=");
    sb.append(name);
    sb.append(", details=");
    sb.append(details);
    sb.append(')');
    return sb.toString();
  }
}
