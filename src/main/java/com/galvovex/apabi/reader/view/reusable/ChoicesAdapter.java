/*
 * Adapts a list of choices to list rows, showing each choice's label and a check mark on the row
 * whose option string equals the current choice. setChecked changes that choice and redraws the
 * list.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.ArrayList;

public class ChoicesAdapter extends BaseAdapter
{

	private Context mContext;
	private ArrayList<ChoiceDataDef> mChoices;
	/**
	 * Never null, because both the constructor and setChecked turn a null option into an empty
	 * string.
	 */
	private String mCurChoice = "";

	public ChoicesAdapter(Context context, ArrayList<ChoiceDataDef> choices)
	{

		this.mContext = context;
		this.mChoices = choices;
	}

	public ChoicesAdapter(Context context, ArrayList<ChoiceDataDef> choices,
			String option)
	{
		this(context, choices);

		this.mCurChoice = (option==null?"":option);
	}

	public void setChecked(String option)
	{
		// Skips the redraw when the option is unchanged, ignoring case; a null option never
		// matches, so it resets the choice to the empty string.
		if (!this.mCurChoice.equalsIgnoreCase(option))
		{
			this.mCurChoice = (option==null?"":option);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return mChoices.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mChoices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// Recycled rows are reused, and only new ones are inflated from the layout.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (RelativeLayout) inflater.inflate(
					R.layout.reusable_check_listitem, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(mChoices.get(position).showingStr);

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.checkBox);
		// INVISIBLE, unlike GONE, keeps the icon's space in the row while hiding it.
		imageView
				.setVisibility(mCurChoice.equals(mChoices.get(position).optionStr) ? View.VISIBLE
						: View.INVISIBLE);

		return convertView;
	}
}
