/*
 * Supplies topic suggestions for an auto-complete field, each labelled with the topic name and its
 * category name. Its flow matches the complaint-source adapter. The constructor snapshots the list
 * into tempItems, the filter searches that snapshot and rewrites items, and customdatasetChanged
 * refreshes the snapshot after the caller changes the data.
 */
package versionx.complaintEntry.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import versionx.complaintEntry.GetterSetter.Topic;

public class CategoryAda extends ArrayAdapter<Topic> implements Filterable {
    private final String MY_DEBUG_TAG="CustomerAdapter";
    private List<Topic> items;
    private int resource;
    Context context;
    private List<Topic> tempItems;


    public CategoryAda(Context context, int resource, List<Topic> items) {
        super(context, resource, 0, items);
        this.context = context;
        this.items = items;
        this.resource = resource;
        tempItems = new ArrayList<Topic>(items); // unfiltered copy used as the filter source
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resource, parent, false);
        }
        // The category is read from the topic's map under the key "nm". A topic named "Leak" in
        // category "Plumbing" shows as "Leak (Plumbing) ", including the trailing space.
        Topic topic = items.get(position);
        HashMap cat= topic.getCat();
        if (topic != null && view instanceof TextView) {
            TextView topicLabel = (TextView) view;
            topicLabel.setText(topic.getNm() + " (" + cat.get("nm") + ") " );
            topicLabel.setTextColor(Color.BLACK);
        }
        return view;
    }


    /**
     * Call this after changing items while no filter is applied, otherwise the search keeps using
     * the old snapshot.
     */
    public void customdatasetChanged()
    {
        this.notifyDataSetChanged();
        tempItems.clear();
        tempItems.addAll(items);

    }

    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A fresh list each pass, so a pass never changes the list a publish is copying.
            List<Topic> suggestions = new ArrayList<Topic>();
            if (constraint.length() == 0) {
                suggestions.addAll(tempItems);
            } else {
                // Only the topic name is searched, not the category name. So "plumb" finds nothing
                // unless a topic name itself contains it.
                for (Topic topic : tempItems) {
                    if(topic.getNm().toLowerCase().contains(constraint.toString().toLowerCase())
                            )
                        suggestions.add(topic);
                }
            }
            results.count = suggestions.size();
            results.values = suggestions;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Topic> filterList = (ArrayList<Topic>) results.values;
            // A search with no matches keeps the current list on screen, so typing past the last
            // match leaves the earlier suggestions visible.
            if(results != null && results.count > 0) {
                clear();
                items.addAll(filterList);
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return nameFilter;
    }



}
