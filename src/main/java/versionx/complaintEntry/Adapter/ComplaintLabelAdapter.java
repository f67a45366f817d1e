/*
 * Shows complaint labels as a list of checkboxes whose ticks are written straight back into the
 * ComplaintLabel objects. After the user has made changes, the caller can read the selection from
 * the same list it passed in. Binding copies each label's name and selected flag into the
 * checkbox, and the listener copies user changes back.
 */
package versionx.complaintEntry.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import versionx.complaintEntry.GetterSetter.ComplaintLabel;
import versionx.complaintEntry.R;

public class ComplaintLabelAdapter extends RecyclerView.Adapter<ComplaintLabelAdapter.ComplaintLabelViewHolder> {

    private List<ComplaintLabel> complaintLabelList;

    public ComplaintLabelAdapter(List<ComplaintLabel> complaintLabelList) {
        this.complaintLabelList = complaintLabelList;
    }

    @NonNull
    @Override
    public ComplaintLabelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view=  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_complaint_label_item, parent, false);
        ComplaintLabelViewHolder complaintLabelViewHolder=new ComplaintLabelViewHolder(view);
        return complaintLabelViewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull ComplaintLabelViewHolder holder, int position) {

        // The checked state is set on every bind, so a recycled checkbox shows the state of its
        // new label and not the previous row's state.
        holder.cb_label.setText(complaintLabelList.get(position).getNm());
        holder.cb_label.setChecked(complaintLabelList.get(position).isSelected());

    }

    @Override
    public int getItemCount() {
        return complaintLabelList.size();
    }

    protected class ComplaintLabelViewHolder extends RecyclerView.ViewHolder {


        private CheckBox cb_label;

        public ComplaintLabelViewHolder(@NonNull View itemView) {
            super(itemView);
            cb_label=itemView.findViewById(R.id.cb_complaint_label);


            // The listener is attached once per holder. It looks up the row's current adapter
            // position each time it fires, so it writes to whichever label the holder is bound to
            // at that moment.
            cb_label.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    complaintLabelList.get(getAdapterPosition()).setSelected(isChecked);
                }
            });

        }
    }
}
