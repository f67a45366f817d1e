/*
 * Supplies the suggestion rows for an auto-complete field of Base entries, shown as a plain name,
 * a name with an apartment number, or a room number with a name. The constructor copies the given
 * list into tempItems, and the filter always searches that copy. getView reads from items, which
 * the filter rewrites in place. When the caller changes items while no filter is applied, it must
 * call customdatasetChanged so the next search sees the new entries. Android runs performFiltering
 * on a worker thread and publishResults on the main thread.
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
import java.util.List;

import versionx.complaintEntry.GetterSetter.Base;
import versionx.complaintEntry.R;

public class AutoCompleteComplaintTextAdapter extends ArrayAdapter<Base> implements Filterable {
    private final String MY_DEBUG_TAG="CustomerAdapter";
    private List<Base> items;
    private int resource;
    Context context;
    private List<Base> tempItems;


    public AutoCompleteComplaintTextAdapter(Context context, int resource, List<Base> items) {
    	super(context, resource, 0, items);
        this.context = context;
        this.items = items;
        this.resource = resource;
        tempItems = new ArrayList<Base>(items); // unfiltered copy used as the filter source
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resource, parent, false);
        }
        Base base = items.get(position);

        // An apartment number wins over a room number, so an entry with both shows the apartment
        // form. The label text comes from string resources with placeholders, and the text is
        // forced to black on every bind so a recycled view never keeps an old colour.
        if (base != null && view instanceof TextView) {
                if (base.getRmNo() == null && base.getAptNo() == null){
                    TextView label = (TextView) view;
                    label.setText(base.getNm());
                    label.setTextColor(Color.BLACK);
                } else if (base.getAptNo() != null) {
                    TextView label = (TextView) view;
                    label.setText(context.getResources().getString(R.string.comp_source_apt_name, base.getNm(), base.getAptNo()));
                    label.setTextColor(Color.BLACK);
                } else if (base.getRmNo() != null) {
                    TextView label = (TextView) view;
                    label.setText(context.getResources().getString(R.string.comp_source_room_name, base.getRmNo(), base.getNm()));
                    label.setTextColor(Color.BLACK);
                } else {
                    TextView label = (TextView) view;
                    label.setText(base.getNm());
                    label.setTextColor(Color.BLACK);
                }
        }
        return view;
    }


    /**
     * Copies the current items into the search source. If it is called while a filter result is
     * showing, later searches only cover that filtered subset.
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
            List<Base> suggestions = new ArrayList<Base>();
            // An empty query returns every entry. Names, room and apartment numbers are compared
            // in lower case.
            if (constraint.length() == 0) {
                suggestions.addAll(tempItems);
            } else {
                for (Base base:tempItems) {
                    // getNm is used without a null check, so every entry needs a name, while room
                    // and apartment numbers may be null. For example, the query "12" matches an
                    // entry whose room number is "B12" even when its name does not contain "12".
                    if (base.getNm().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            (base.getRmNo() != null && base.getRmNo().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                    (base.getAptNo() != null && base.getAptNo().toLowerCase().contains(constraint.toString().toLowerCase()))){
                        suggestions.add(base);
                    }
                }
            }
            results.count = suggestions.size();
            results.values = suggestions;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Base> filterList = (ArrayList<Base>) results.values;
            // An empty result leaves the last suggestions on screen, so a query that matches
            // nothing keeps the previous list. clear() empties the adapter's backing list, which
            // is the same list object as items, and addAll then refills it.
            if(results != null && results.count > 0) {
                clear();
                items.addAll(filterList);
                notifyDataSetChanged();
            }
        }
    };

    /**
     * The same filter instance is returned every time, so all searches share the one tempItems
     * source.
     */
    @Override
    public Filter getFilter() {
        return nameFilter;
    }



}
