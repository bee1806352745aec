/*
 * Calls CastFeature.buildDlnaItem directly with a play id, a media URL and DIDL-Lite metadata, and
 * checks the fields of the ReceiverMedia it returns. It also checks that bad URLs and unsafe or
 * oversized metadata throw IllegalArgumentException.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import app.airplay.ReceiverMedia;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The DLNA item a SET_URI builds (CastFeature.buildDlnaItem), on good and refused input. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DlnaItemTest {
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<item><dc:title> Holiday </dc:title><dc:date>2024-05-01T10:20:30+02:00</dc:date>"
            + "<res protocolInfo=\"http-get:*:video/x-matroska:DLNA.ORG_OP=01\">x</res></item></DIDL-Lite>";

    @Test public void buildsItemFromUrlAndMetadata() {
        // Worked example: id 7 gives item id dlna-7 and play id 7. The MIME comes from the res
        // element's protocolInfo. The trimmed title takes the URL's extension with its case kept.
        // The date's offset is dropped, leaving the wall-clock time.
        ReceiverMedia media = CastFeature.buildDlnaItem(7, "http://192.168.1.5:8200/v/clip.MKV", DIDL);
        assertEquals("dlna-7", media.item.id);
        assertEquals("video/x-matroska", media.item.mime);
        assertEquals("7", media.playId);
        assertEquals("Holiday.MKV", media.name);
        assertEquals("media-date:2024-05-01 10:20:30", media.details);

        // Without metadata, the MIME follows the .m3u8 extension and the name is the URL's last
        // path segment.
        ReceiverMedia plain = CastFeature.buildDlnaItem(8, "https://host/live/index.m3u8", "");
        assertEquals("application/vnd.apple.mpegurl", plain.item.mime);
        assertEquals("index.m3u8", plain.name);
        assertEquals("", plain.details);
        // A numeric file name gives no title.
        assertEquals("", CastFeature.buildDlnaItem(9, "http://host/12345.mp4", "").name);
    }

    @Test public void refusesBadUrlsAndDocumentTypes() {
        // Refused in turn: a scheme other than http or https, user info, a file URL, an empty
        // host, and a URL of over 8192 characters.
        for (String url : new String[] {"ftp://host/a.mp4", "http://user:pw@host/a.mp4", "file:///sdcard/a.mp4", "http:///a.mp4", "http://host/" + "a".repeat(8192)}) {
            assertThrows(url, IllegalArgumentException.class, () -> CastFeature.buildDlnaItem(1, url, ""));
        }
        // Metadata whose DOCTYPE declares an external entity must throw.
        assertThrows(IllegalArgumentException.class, () -> CastFeature.buildDlnaItem(1, "http://host/a.mp4",
                "<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><DIDL-Lite><dc:title>&e;</dc:title></DIDL-Lite>"));
        // Metadata longer than 65536 characters must throw, whatever its content.
        assertThrows(IllegalArgumentException.class, () -> CastFeature.buildDlnaItem(1, "http://host/a.mp4", "<a>" + "x".repeat(65536) + "</a>"));
    }
}
