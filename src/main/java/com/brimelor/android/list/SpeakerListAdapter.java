package com.brimelor.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brimelor.android.R;
import com.brimelor.android.data.SpeakerItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists speakers with a letter header in front of each group, the letter being the initial of the
 * last word of the name (the order the programme feed sorts speakers in). List positions run over
 * speakers plus headers.
 */
public class SpeakerListAdapter extends ArrayAdapter<SpeakerItem> implements SectionIndexer {

	private final static int TYPE_NORMAL = 0;
	private final static int TYPE_HEADER = 1;
	private final static int TYPE_COUNT = 2;

	private SpeakerItem[] items;
	/** Letter to the list position of its header. */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	/** Header list position to its letter. */
	private HashMap<Integer, String> sectionIndexer = new HashMap<Integer, String>();
	private String[] sections;

	public SpeakerListAdapter(Context context, int textViewResourceId, SpeakerItem[] items) {
		super(context, textViewResourceId, items);
		this.items = items;

		ArrayList<String> letters = new ArrayList<String>();
		// Only a letter's first speaker opens a header, so items must arrive grouped by initial. A
		// letter seen again later gets no second header.
		for (int i = 0; i < items.length; i++) {
			String letter = initial(items[i]);
			if (!alphaIndexer.containsKey(letter)) {
				// The header goes before the group's first speaker, after the headers already placed.
				int headerPosition = i + letters.size();
				// For speakers Abel, Ames, Baker: header A at 0, speakers at 1 and 2, header B at
				// 2 + 1 = 3, Baker at 4.
				letters.add(letter);
				alphaIndexer.put(letter, headerPosition);
				sectionIndexer.put(headerPosition, letter);
			}
		}
		sections = letters.toArray(new String[letters.size()]);
	}

	private static String initial(SpeakerItem speaker) {
		// trim drops outer spaces, and a double inner space only adds an empty middle word. A
		// blank name leaves an empty last word, which falls into "#".
		String[] words = speaker.name.trim().split(" ");
		String lastWord = words[words.length - 1];
		return lastWord.length() > 0 ? lastWord.substring(0, 1).toUpperCase() : "#";
	}

	@Override
	public int getItemViewType(int position) {
		return sectionIndexer.containsKey(position) ? TYPE_HEADER : TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getCount() {
		// Positions cover the headers too, one per section.
		return items.length + sections.length;
	}

	@Override
	public SpeakerItem getItem(int position) {
		if (getItemViewType(position) == TYPE_HEADER)
			return null;
		// Baker at position 4 has two headers at or above it, so it maps to items[2].
		return items[position - getSectionForPosition(position)];
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (getItemViewType(position) == TYPE_HEADER) {
			if (v == null)
				v = vi.inflate(R.layout.header_row, null);
			TextView txtSectionTitle = (TextView) v.findViewById(R.id.txtSectionTitle);
			txtSectionTitle.setText(sectionIndexer.get(position));
		} else {
			if (v == null)
				v = vi.inflate(R.layout.speaker_row, null);
			SpeakerItem speaker = getItem(position);
			TextView txtSpeakerName = (TextView) v.findViewById(R.id.txtSpeakerName);
			TextView txtSpeakerCompany = (TextView) v.findViewById(R.id.txtSpeakerCompany);
			txtSpeakerName.setText(speaker.name);
			// The job title is preferred over the company. With neither, the line is hidden.
			String info = speaker.jobTitle != null ? speaker.jobTitle : speaker.company;
			txtSpeakerCompany.setText(info != null ? info : "");
			txtSpeakerCompany.setVisibility(info != null ? View.VISIBLE : View.GONE);
		}
		return v;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		// A section past the end jumps to the last row.
		if (section >= sections.length)
			return getCount() - 1;
		return alphaIndexer.get(sections[section]);
	}

	/**
	 * The list position of the header for this letter, or -1 when no speaker has it.
	 */
	public int getPositionForSection(String section) {
		Integer position = alphaIndexer.get(section);
		return position != null ? position : -1;
	}

	/**
	 * The number of headers at or above the position, so that position minus this value is the
	 * speaker's index.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int count = 0;
		for (int i = 0; i < sections.length; i++) {
			// Section header positions rise with the index, so the last match gives the count.
			// This scans every section on each call, including every getItem.
			if (alphaIndexer.get(sections[i]) <= position)
				count = i + 1;
		}
		return count;
	}
}
