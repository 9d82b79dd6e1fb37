/*
 * Binds message board rows. SimpleAdapter fills the views, then the row formats web addresses and
 * phone numbers in the message text as spans and attaches the caller's click listener to the user
 * name.
 */
package com.zenlara.android.scorepredict.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.TextFormatter;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.List;
import java.util.Map;

public class AdapterMessageBoard extends SimpleAdapter {

	private View.OnClickListener clickListener;
	private LayoutInflater inflater;
	private Context context;

	public AdapterMessageBoard(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, View.OnClickListener clickListener) {
		super(context, data, resource, from, to);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.clickListener = clickListener;
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View ret = super.getView(position, convertView, parent);

		try {
			TextView tvMessage = (TextView) ret.findViewById(R.id.Message);
			// The cast needs the bound text to be Spannable. If it is not, the exception is logged
			// and neither the formatting nor the user-name listener is applied.
			TextFormatter.formatSpannable((Spannable) tvMessage.getText(), Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			// One listener serves every row, so it has to tell rows apart from the clicked view it
			// receives.
			ret.findViewById(R.id.UserName).setOnClickListener(clickListener);
		} catch (Exception ex) {
			Tools.logThrowable(context, "AdapterMessageBoard.getView", ex);
		}

		return ret;
	}
}
