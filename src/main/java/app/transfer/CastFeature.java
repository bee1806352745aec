/*
 * Static helpers for a cast receiver: checking a URL plus XML metadata and turning it into a
 * ReceiverMedia, handling an OPEN_URL JSON message by launching a browser, adding settings rows to
 * a layout, reading a storage JSON payload into a RemoteFile, and a native signature check whose
 * result is cached in a static field. As a SessionPlugin, the class ignores every event and builds
 * a fresh SocketTransport for each request. The "builtinBrowser" flag in the "webpage" preferences
 * sets the initial state of the settings switch and decides which intent handleOpenUrl sends.
 */
package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selvivia.core.NativeBindings;
import com.selvivia.dst.R;
import com.selvivia.dst.WebpageActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.web.UrlFilter;

import app.ui.ChoiceRow;

import app.settings.BaseActivity;

import app.discovery.HubActivityBase;
import app.discovery.MimeTypes;

import app.tls.MirrorCodecSetter;
import app.tls.MirrorFpsSetter;
import app.tls.MirrorHeightSetter;
import app.tls.NetworkInfo;

import app.player.Playable;

import app.airplay.ReceiverMedia;
import app.airplay.SettingsToggleListener;

import storage.ConnectionConfig;
import storage.RemoteFile;

import mirror.decode.DateFormatter;

import app.session.SessionEvent;
import app.session.SessionPlugin;
import app.session.Transport;
import app.session.SocketTransport;

/**
 * Helpers for opening URLs, DLNA items, storage payloads, cast settings and the app signature
 * check; the instances themselves act as a {@link SessionPlugin} that ignores all events.
 */
public final class CastFeature implements SessionPlugin {

    /**
     * Has no state to clear, since the class declares no instance fields.
     */
    @Override public void reset() {}

    /**
     * The two instances behave the same because there are no instance fields; only their identity
     * tells them apart.
     */
    public static final CastFeature instance = new CastFeature();
    public static final CastFeature fallbackInstance = new CastFeature();

    public static volatile boolean verified;
    /**
     * Stays null until verifySignature stores a result, and is not reset after that. It is
     * volatile so other threads see the stored value. 0 means accepted, and 2 is what gets stored
     * when the native query throws.
     */
    public static volatile Integer signatureResult;

    @Override
    public void onEvent(SessionEvent event) {}

    @Override
    public Transport createTransport(int transport, int init) {
        // Ignores both arguments and returns a new SocketTransport on every call.
        return new SocketTransport();
    }

    /** Returns whether the method is neither GET nor HEAD. */
    public static boolean isBodyMethod(String method) {
        // The comparison is exact and case-sensitive, so null, "get" or "POST" all return true.
        return !"GET".equals(method) && !"HEAD".equals(method);
    }

    /**
     * Throws IllegalArgumentException if the url is over 8192 chars, the metadata is over 65536
     * chars, the scheme is not exactly http or https, the host is blank, or the URL has user info;
     * null arguments fail at length(). The MIME type comes from the file extension and can be
     * replaced by a matching res protocolInfo. The title comes from the metadata title or from the
     * file name.
     */
    public static ReceiverMedia buildDlnaItem(long receiverId, String url, String metadata) {
        if (url.length() > 8192 || metadata.length() > 65536) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Uri uri = Uri.parse(url);
        if (!(CollectionsKt.listOf("http", "https").contains(uri.getScheme())
                && (uri.getHost() != null && !StringsKt.isBlank(uri.getHost()))
                && uri.getUserInfo() == null)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        String lastPathSegment = uri.getLastPathSegment();
        String title = StringsKt.take(lastPathSegment == null ? "" : lastPathSegment, 256);
        String extension = StringsKt.substringAfterLast(title, '.', "");
        String extensionLowercase = extension.toLowerCase(Locale.ROOT);
        String knownMime = MimeTypes.MIME_TYPES.get(extensionLowercase);
        // m3u8 takes precedence over the table lookup, and an unknown or missing extension falls
        // back to video/mp4.
        String mime = "m3u8".equals(extensionLowercase) ?
                "application/vnd.apple.mpegurl" :
                (knownMime != null ? knownMime : "video/mp4");
        String realTitle = "";
        String date = "";

        if (!StringsKt.isBlank(metadata)) {
            // The check ignores case and runs before any parsing, so metadata that declares a
            // DOCTYPE or entities never reaches the parser.
            if (StringsKt.contains(metadata, "<!DOCTYPE", true)
                    || StringsKt.contains(metadata, "<!ENTITY", true)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(metadata));
                for (var type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // The namespace prefix is dropped, so "dc:title" and "title" both match
                        // "title". A name without a colon stays as it is.
                        switch (StringsKt.substringAfter(name, ':', name)) {
                            case "res":
                                String protocolInfo = parser.getAttributeValue(null, "protocolInfo");
                                // The limit of 4 keeps any further colons inside the last field.
                                // "http-get:*:video/mp4:DLNA.ORG_PN=X" gives "video/mp4" as the
                                // third item. Values with fewer than four fields are ignored.
                                var items = StringsKt.split(protocolInfo == null ? "" : protocolInfo, new char[]{':'}, false, 4);
                                if (items.size() == 4) {
                                    String protocol = items.get(2);
                                    // These prefix and suffix checks are case-sensitive. Each
                                    // matching res element reassigns mime, so the last one in the
                                    // document wins.
                                    if (StringsKt.startsWith(protocol, "image/", false)
                                            || StringsKt.startsWith(protocol, "audio/", false)
                                            || StringsKt.startsWith(protocol, "video/", false)
                                            || StringsKt.endsWith(protocol, "application/vnd.apple.mpegurl", false)
                                            || StringsKt.endsWith(protocol, "application/x-mpegurl", false)) {
                                        mime = items.get(2);
                                    }
                                }
                                break;
                            case "title":
                                // Each title element overwrites the previous one, and the text is
                                // capped at 256 chars like the file name.
                                realTitle = StringsKt.take(parser.nextText(), 256);
                                break;
                            case "date":
                                date = DateFormatter.INSTANCE.normalize(parser.nextText());
                                break;
                        }
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                // Parser failures reach callers unchecked
                throw CastFeature.<RuntimeException>sneakyThrow(e);
            }
        }

        // The keys are copied into a new set so that m3u8 can be added without touching
        // MimeTypes.MIME_TYPES.
        var knownExtensions = new LinkedHashSet<>(MimeTypes.MIME_TYPES.keySet());
        knownExtensions.add("m3u8");
        String trimmedTitle = StringsKt.trim(realTitle).toString();

        // If the metadata title is "42" or blank, "live.m3u8" is kept but "42.m3u8" becomes "". A
        // file whose extension is not in the set also gives "".
        if (!isNonNumeric(trimmedTitle)) {
            // Blank or numeric metadata title: fall back to the file name unless that is numeric too
            int dot = title.lastIndexOf('.');
            String baseName = dot == -1 ? title : title.substring(0, dot);
            if (!isNonNumeric(baseName) || !knownExtensions.contains(extensionLowercase)) {
                title = "";
            }
        } else if (!knownExtensions.contains(StringsKt.substringAfterLast(trimmedTitle, '.', "").toLowerCase(Locale.ROOT))
                && knownExtensions.contains(extensionLowercase)) {
            title = trimmedTitle + "." + StringsKt.substringAfterLast(title, '.', title);
        } else {
            title = trimmedTitle;
        }

        // The date is only prefixed with "media-date:" when the metadata gave a non-empty
        // normalized date; otherwise an empty string is passed.
        return new ReceiverMedia(new Playable("dlna-" + receiverId, url, mime, 3600000L, null, null, true, false, false, null, 944), String.valueOf(receiverId), title, date.isEmpty() ? "" : ("media-date:" + date));
    }

    /**
     * Returns null when the message type is not OPEN_URL, false when UrlFilter rejects the URL or
     * opening it fails, and true once an activity has been started.
     */
    public static Boolean handleOpenUrl(HubActivityBase activity, JSONObject json) {
        if (!Objects.equals(json.optString("type"), "OPEN_URL")) {
            return null;
        }
        JSONObject payload = json.optJSONObject("payload");
        String rawUrl = payload != null ? payload.optString("url") : null;
        // A missing payload or url is passed to the filter as "". A null result from the filter
        // means the URL is refused.
        String url = UrlFilter.instance.filter(rawUrl == null ? "" : rawUrl);
        if (url == null) {
            return false;
        }
        try {
            var preferences = activity.getSharedPreferences("webpage", Context.MODE_PRIVATE);
            // With the built-in browser, CLEAR_TOP plus SINGLE_TOP reuses an existing
            // WebpageActivity in the task and clears anything above it. Otherwise any browsable
            // ACTION_VIEW handler opens the URL.
            var intent = preferences.getBoolean("builtinBrowser", false) ?
                    new Intent(activity, WebpageActivity.class).putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) :
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            Toast.makeText(activity, R.string.webpage_open_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static boolean isNonNumeric(String str) {
        // Blank input and whole integers with an optional leading minus return false. For example,
        // "-12" and "" give false, while "12a" and "1.5" give true. The pattern is compiled again
        // on every call.
        return !StringsKt.isBlank(str) && !Pattern.compile("-?\\d+").matcher(str).matches();
    }

    public static void addBuiltinBrowserSwitch(BaseActivity context, LinearLayout content) {
        Switch aSwitch = new Switch(context);
        aSwitch.setText(R.string.webpage_builtin_browser);
        aSwitch.setTextColor(context.getResources().getColor(R.color.selvivia_settings_label));
        aSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.sp16));
        aSwitch.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.dp56));
        // The initial state is read from the same "webpage" flag that handleOpenUrl uses. Changes
        // go to SettingsToggleListener with argument 1.
        aSwitch.setChecked(context.getSharedPreferences("webpage", Context.MODE_PRIVATE).getBoolean("builtinBrowser", false));
        aSwitch.setOnCheckedChangeListener(new SettingsToggleListener(context, 1));
        content.addView(aSwitch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The web page settings section: the built-in browser switch. */
    public static void addWebpageSettings(BaseActivity context, LinearLayout content) {
        addBuiltinBrowserSwitch(context, content);
    }

    /**
     * Each choice row gets the position of the stored value in the matching NetworkInfo list as
     * its selected index. Each label list must therefore stay in the same order as that list, and
     * a stored value not found in the list gives -1.
     */
    public static void addCastSettings(BaseActivity context, LinearLayout content, final Function1 block) {
        final Resources resources = context.getResources();
        TextView text = new TextView(context);
        text.setText(R.string.cast_settings_hint);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp14));
        text.setTextColor(resources.getColor(R.color.selvivia_text_primary));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
        content.addView(text, params);

        SharedPreferences preferences = NetworkInfo.prefs(context);
        ChoiceRow.addChoiceRow(content, R.string.cast_resolution, CollectionsKt.listOf(context.getString(R.string.cast_resolution_720), context.getString(R.string.cast_resolution_1080)), NetworkInfo.RESOLUTIONS.indexOf(NetworkInfo.getResolution(context)), block, new MirrorHeightSetter(context, preferences));
        ChoiceRow.addChoiceRow(content, R.string.cast_frame_rate, CollectionsKt.listOf(context.getString(R.string.cast_fps_30), context.getString(R.string.cast_fps_60)), NetworkInfo.FRAME_RATES.indexOf(NetworkInfo.getFrameRate(context)), block, new MirrorFpsSetter(context, preferences));
        ChoiceRow.addChoiceRow(content, R.string.cast_codec, CollectionsKt.listOf(
                context.getString(R.string.cast_codec_h264),
                context.getString(R.string.cast_codec_hevc_first)
                ), NetworkInfo.CODECS.indexOf(NetworkInfo.getCodec(context)), block, new MirrorCodecSetter(context, preferences));
        Switch aSwitch = new Switch(context);
        aSwitch.setText(R.string.cast_statistics);
        aSwitch.setTextColor(resources.getColor(R.color.selvivia_settings_label));
        aSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16));
        aSwitch.setMinimumHeight(resources.getDimensionPixelSize(R.dimen.dp56));
        // The statistics switch reads "showCastStatistics" from NetworkInfo's preferences, and
        // changes go to SettingsToggleListener with argument 0.
        aSwitch.setChecked(NetworkInfo.prefs(context).getBoolean("showCastStatistics", false));
        aSwitch.setOnCheckedChangeListener(new SettingsToggleListener(context, 0));
        content.addView(aSwitch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public static RemoteFile parseStorage(JSONObject json) throws JSONException {
        var storage = json.getJSONObject("storage");
        // Missing required keys (protocol, host, port, username, password, root, path, size) throw
        // JSONException. Missing optional keys default to "" for share, domain and hostKeySha256,
        // true for secure, and false for implicitTls.
        return new RemoteFile(new ConnectionConfig(storage.getString("protocol"), storage.getString("host"), storage.getInt("port"), storage.getString("username"), storage.getString("password"), storage.getString("root"), storage.optString("share"), storage.optString("domain"), storage.optBoolean("secure", true), storage.optBoolean("implicitTls"), storage.optString("hostKeySha256")), json.getString("path"), json.getLong("size"));
    }

    /**
     * Runs the native signature check once and caches its result for the process.
     * Returns true only when the verifier reported 0.
     */
    public synchronized boolean verifySignature(Context context) {
        // Synchronization makes concurrent first callers wait for a single native call. A thrown
        // Exception or a LinkageError, such as UnsatisfiedLinkError, is stored as 2, so a failure
        // is not retried.
        if (signatureResult == null) {
            try {
                signatureResult = NativeBindings.INSTANCE.nativeVerifySignature(context.getApplicationContext());
            } catch (Exception e) {
                Log.e("AppSignature", "Signature query failed", e);
                signatureResult = 2;
            } catch (LinkageError e) {
                Log.e("AppSignature", "Native verifier unavailable", e);
                signatureResult = 2;
            }
            if (signatureResult == null || signatureResult != 0) {
                Log.e("AppSignature", "Signature verification rejected: " + signatureResult);
            }
        }
        // The volatile field is read once into a local variable so the null check and the
        // comparison use the same value.
        Integer result = signatureResult;
        return result != null && result == 0;
    }

    /**
     * Because of generic erasure the cast to T does nothing at runtime, so the original Throwable
     * is thrown as it is. The RuntimeException return type lets callers write "throw
     * sneakyThrow(e)" so the compiler sees that the branch ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
