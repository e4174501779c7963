package app.absence;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

/**
 * Case-insensitive substring filter over a fixed list. Choosing a suggestion selects its key in
 * the map.
 */
public class SuggestionAdapter extends ArrayAdapter<String> {


	private ArrayList<String> allItems;
	private ArrayList<String> filteredItems;
	NamedIdMap<Long, String> suggestionMap;
	/**
	 * getCount reports this value rather than filteredItems.size(). It starts at 0 even though all
	 * items are present and changes only through notifyDataSetChanged.
	 */
	private int visibleCount = 0;

	public SuggestionAdapter(Context context, int resId, String[] items, NamedIdMap<Long, String> map) {

		super(context, R.layout.cu_sugestion_list_item, items);

		suggestionMap = map;

		// Initialize filteredItems with all suggestions
		filteredItems = new ArrayList<>();
		allItems = new ArrayList<>();

		for (int i = 0; i < items.length; i++) {
			filteredItems.add(items[i]);
			allItems.add(items[i]);
		}

	}

	@Override
	public String getItem(int position) {

		// Positions past the filtered list return "" instead of throwing, because visibleCount can
		// lag behind filteredItems.
		if (filteredItems.isEmpty()) {

			return "";
		}

		if (position < filteredItems.size()) {

			return filteredItems.get(position);
		}
		else {

			return "";
		}
	}

	@Override
	public int getCount() {
		return visibleCount;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {

	            // Maps the chosen text back to its key by trimmed equality. When values repeat,
	            // the first key in iteration order is selected.
	            for (Long k : suggestionMap.keySet()) {
		            String value = suggestionMap.get(k);

		            if (value.trim().equals(resultValue.toString().trim())) {

			            suggestionMap.select(k);
			            break;
	                }
	            }

	            return (String)resultValue;
            }


			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();


                // A null constraint leaves the results empty with count 0 and filteredItems
                // unchanged. This runs on a worker thread, so only the new list is filled here;
                // publishResults hands it to the list on the UI thread.
                if (constraint != null) {

                    ArrayList<String> allItemsTemp = (ArrayList<String>)allItems.clone();
                    ArrayList<String> filteredItemsTemp = new ArrayList<>();

                    for (int i = 0; i < allItemsTemp.size(); i++) {

                        // Plain contains, so an empty constraint matches every item.
                        if (allItemsTemp.get(i).toLowerCase().contains(constraint.toString().toLowerCase())) {

                            filteredItemsTemp.add(allItemsTemp.get(i));

                        }
                    }


                    results.values = filteredItemsTemp;
                    results.count = filteredItemsTemp.size();
                }

				return results;
            }

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				if (results != null && results.values != null) {
					filteredItems = (ArrayList<String>) results.values;

                    // Refresh the visible count when nothing matches
                    if (filteredItems != null) {
	                    // visibleCount drops to 0 only through this call; notifyDataSetInvalidated
	                    // below does not update it.
	                    if (filteredItems.size() == 0) {
		                    notifyDataSetChanged();
	                    }
                    }
				}
				if (results != null && results.count > 0) {

					notifyDataSetChanged();
				}
				else {

					notifyDataSetInvalidated();
				}
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String item = getItem(position);

		// Inflate the layout if it hasn't been inflated already
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.cu_sugestion_list_item, parent, false);
		}

		// Set the text for the current item
		TextView textView = (TextView) convertView.findViewById(R.id.cu_name_tv);
		if (textView != null) {
			textView.setText(item);
		}

		return convertView;

	}

	/**
	 * Every change notification resyncs visibleCount with filteredItems before the list redraws.
	 */
	public void notifyDataSetChanged() {

		visibleCount = filteredItems.size();
		super.notifyDataSetChanged();
	}
}
