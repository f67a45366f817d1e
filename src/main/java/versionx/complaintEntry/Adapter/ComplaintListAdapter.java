/*
 * Lists complaints in a RecyclerView, showing each complaint's first topic or free text, its
 * source, a critical or angry icon, its date, and its status with the elapsed time. Tapping a row
 * opens AddComplaintActivity with that complaint. customdatasetChanged snapshots the current list
 * into tempComplaintList and sorts the shown list newest first. The filter searches the snapshot
 * and replaces the shown list's contents. The caller must call customdatasetChanged after loading
 * data, because the snapshot starts empty and an unsnapshotted list cannot be found by the filter.
 */
package versionx.complaintEntry.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import versionx.complaintEntry.Activity.AddComplaintActivity;
import versionx.complaintEntry.GetterSetter.Complaint;
import versionx.complaintEntry.GetterSetter.Topic;
import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.CommonMethods;

public class ComplaintListAdapter extends RecyclerView.Adapter<ComplaintListAdapter.ComplaintsViewHolder> implements Filterable {
	private final String MY_DEBUG_TAG="CustomerAdapter";
	Context context;
	private int resource;
	private ArrayList<Complaint> complaintArrayList;
	private ArrayList<Complaint> tempComplaintList;

	public ComplaintListAdapter(Context context, ArrayList<Complaint> complaintArrayList) {
		this.context=context;
		this.complaintArrayList=complaintArrayList;
		tempComplaintList = new ArrayList<Complaint>();
	}

	@Override
	public ComplaintsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view =  LayoutInflater.from(parent.getContext())
				.inflate(R.layout.complaint_items, parent, false);

		return new ComplaintsViewHolder(view);
	}


	@Override
	public void onBindViewHolder(ComplaintsViewHolder holder, final int position) {
		final Complaint complaint = complaintArrayList.get(position);
		ArrayList<Topic> topics =complaint.getTpc();

		// The elapsed time since the complaint date is split into days, hours, minutes and seconds
		// by repeated division and remainder.
		long l = System.currentTimeMillis() - complaint.getDt();
		System.out.println(l);
		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;

		// Worked example: an age of 93,784,000 ms gives 1 day, with 7,384,000 ms left. That
		// remainder gives 2 hours, with 184,000 ms left, which is 3 minutes and 4 seconds.
		long elapsedDays = l / daysInMilli;
		l = l % daysInMilli;

		long elapsedHours = l / hoursInMilli;
		l = l % hoursInMilli;

		long elapsedMinutes = l / minutesInMilli;
		l = l % minutesInMilli;

		long elapsedSeconds = l / secondsInMilli;
		System.out.println(elapsedHours);

		// Only the first topic is shown. With no topic and no other text, the field is emptied.
		if(topics !=null){

			holder.tv_complaint.setText(topics.get(0).getNm());
		}else if(complaint.getOthr()!=null && !complaint.getOthr().equals("")){
			holder.tv_complaint.setText(complaint.getOthr());
		}else{
			holder.tv_complaint.setText("");
		}

		// Only the first source is shown. A missing source clears the field so a recycled row does
		// not show a stale one.
		if(complaint.getSrc()!= null){
			holder.tv_Complaint_Source.setText(complaint.getSrc().get(0).getNm());
		}else{
			holder.tv_Complaint_Source.setText("");
		}

		if (complaint.getLbl() != null) {
			Map<String, Object> label = complaint.getLbl();

			// The background is reset before the loop so a recycled row loses a previous
			// complaint's icon when the new labels have neither key.
			holder.img_Angry.setBackground(null);
			for (Map.Entry<String, Object> objectEntry : label.entrySet()) {
				String key = objectEntry.getKey();

				// CRIT stops the loop, so it wins over ANG. After ANG the loop continues, so a
				// later CRIT replaces the icon, and other keys leave it as it is.
				if(key.equals("CRIT") || key.equals("ANG")) {
					if(key.equals("CRIT")) {
						holder.img_Angry.setVisibility(View.VISIBLE);
						holder.img_Angry.setBackgroundResource(R.drawable.ic_critical);
						break;
					}
					else if (key.equals("ANG")){
						holder.img_Angry.setVisibility(View.VISIBLE);
						holder.img_Angry.setBackgroundResource(R.drawable.ic_angry);
					} else {
						holder.img_Angry.setBackground(null);
					}
				}
			}
		}else {

			holder.img_Angry.setBackground(null);
		}


		// The pattern gives the day, a short month name and a 12-hour time, joined by "@".
		holder.tv_Date.setText(CommonMethods.getDate(complaintArrayList.get(position).getDt(), "d MMM @ h:mm a "));
		holder.tv_Date.setTypeface(null, Typeface.BOLD);

		// Under one hour the status shows minutes, otherwise whole hours, so 26 hours shows
		// "26 Hr".
		if (complaint.getSt() != null) {

			String hm = "";
			if (elapsedDays == 0 && elapsedHours == 0){
				hm = elapsedMinutes + " Min";
			} else {
				hm = (elapsedDays * 24 + elapsedHours) + " Hr";
			}

			// The status code is turned into text by CommonMethods.getStatus and combined with the
			// elapsed-time text through a string resource.
			holder.tv_comp_status.setText(context.getResources().getString(R.string.comp_st, new CommonMethods().getStatus(complaintArrayList.get(position).getSt()), hm));
		}

		// The colour is set on every bind, red when the action time has expired and black
		// otherwise, so recycled rows do not carry the previous colour.
		holder.tv_complaint.setTextColor(ContextCompat.getColor(context,complaintArrayList.get(position).isActionTimeExpired()?
				R.color.light_red_color:R.color.black));

	}


	@Override
	public int getItemCount() {
		return complaintArrayList.size();
	}



	class ComplaintsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView tv_complaint;
		TextView tv_Date;
		TextView tv_Complaint_Source;
		TextView tv_comp_status;
		ImageView img_Angry;

		ComplaintsViewHolder(View itemView) {
			super(itemView);


			tv_complaint = itemView.findViewById(R.id.tv_Complaint_History_Description);
			tv_Date =  itemView.findViewById(R.id.tv_Complaint_SinlgeRow_Date);
			tv_Complaint_Source =  itemView.findViewById(R.id.tv_Complaint_Source);
			tv_comp_status = itemView.findViewById(R.id.tv_Complaint_status);
			img_Angry = itemView.findViewById(R.id.img_Angry);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {

			// FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity. The
			// complaint is passed as the "Complaint" extra and read from the list at the row's
			// current adapter position.
			Intent intent = new Intent(context.getApplicationContext(), AddComplaintActivity.class);

			intent.putExtra("Complaint", complaintArrayList.get(getAdapterPosition()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			//	Start details activity
			context.startActivity(intent);

		}/*onClick*/

	}


	/**
	 * The snapshot is taken before sorting, so tempComplaintList keeps the caller's order. Filter
	 * results therefore appear in that order, not newest first.
	 */
	public void customdatasetChanged() {
		this.notifyDataSetChanged();
		tempComplaintList.clear();
		tempComplaintList.addAll(complaintArrayList);


		Collections.sort(complaintArrayList, new Comparator<Complaint>() {
			@Override
			public int compare(Complaint o1, Complaint o2) {
				return Long.compare(o2.getDt(),o1.getDt());
			}
		});
	}



	@Override
	public Filter getFilter() {

		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A fresh list each pass, so a pass never changes the list a publish is copying.
				ArrayList<Complaint> filterData = new ArrayList<Complaint>();
				if (constraint.length() == 0) {
					filterData.addAll(tempComplaintList);
				} else {
					// A complaint matches on its free text or on its first topic's name. The
					// continue stops a complaint that matches both from being added twice.
					for (Complaint item:tempComplaintList) {
						if(item.getOthr()!=null && item.getOthr().toLowerCase().contains(constraint.toString().toLowerCase())) {
							filterData.add(item);
							continue;
						}
						if(item.getTpc()!=null &&
								item.getTpc().get(0).getNm().toLowerCase().contains(constraint.toString().toLowerCase())) {
							filterData.add(item);
						}
					}
				}
				results.count = filterData.size();
				results.values = filterData;
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The shown list is emptied before the null check, so a null result leaves it
				// empty. An empty match list also empties the screen, unlike the auto-complete
				// adapters.
				complaintArrayList.clear();
				if(results.values!=null) {
					complaintArrayList.addAll((ArrayList<Complaint>) results.values);
					notifyDataSetChanged();
				}
			}
		};
	}

}
