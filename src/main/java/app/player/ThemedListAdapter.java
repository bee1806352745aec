/*
 * Restyles each row of the stock single-choice list so the text size and side padding come from
 * the owning PlaybackControlView's dimensions.
 */
package app.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvivia.dst.R;

import java.util.List;

/** Single-choice rows of the audio-track dialog in the panel's text size and padding. */
public final class ThemedListAdapter extends ArrayAdapter<String> {
	public final PlaybackControlView owner;

	public ThemedListAdapter(List<String> labels, PlaybackControlView owner, Context context) {
		super(context, android.R.layout.simple_list_item_single_choice, labels);
		this.owner = owner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The stock layout's root is a CheckedTextView, so this check normally holds.
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Unit 0 is pixels, so the dimension, already converted, is not scaled again.
			text.setTextSize(0, owner.getResources().getDimension(R.dimen.sp16));
			int padding = owner.getDimensionPixels(R.dimen.dp24);
			// Only the side padding changes; the layout's top and bottom padding stay.
			text.setPadding(padding, text.getPaddingTop(), padding, text.getPaddingBottom());
		}
		return view;
	}
}
