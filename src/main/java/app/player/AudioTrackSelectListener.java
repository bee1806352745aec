/*
 * Turns a pick in the audio-track dialog into a SET_AUDIO_TRACK command for the media that was
 * loaded when the dialog opened. Position 0 is the automatic choice and sends a JSON null track
 * id, while position n sends the id of options[n-1]. If other media has been loaded since, only a
 * short failure toast appears. The dialog is dismissed either way.
 */
package app.player;

import android.content.DialogInterface;
import android.widget.Toast;

import com.selvivia.dst.R;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioTrackSelectListener implements DialogInterface.OnClickListener {
	public final PlaybackControlView owner;
	public final String mediaId;
	public final List options;

	public AudioTrackSelectListener(PlaybackControlView owner, String mediaId, List options) {
		this.owner = owner;
		this.mediaId = mediaId;
		this.options = options;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			// Only send the selection while the same media is still loaded.
			if (!Objects.equals(owner.player.getState().id, mediaId)) {
				Toast.makeText(owner.getContext(), R.string.audio_track_failed, 0).show();
			} else {
				owner.onCommand.invoke("SET_AUDIO_TRACK", new JSONObject().put("mediaId", mediaId).put("trackId", which == 0 ? JSONObject.NULL : ((AudioTrackOption)options.get(which - 1)).id));
			}
			dialog.dismiss();
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
