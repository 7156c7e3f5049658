/*
 * Backs a list view of orders. It holds a List<OrderModel> that is re-sorted with
 * OrderModel.OrderCompartor each time addData adds rows, and it renders each order as a row with
 * its id, formatted time, a type icon and label, and a colored status. addData, clearData and
 * updateOrderStatus change the list in place without notifying observers, so the caller must
 * trigger the refresh. getView reuses row views through ViewHolder tags.
 */
package com.welroren.order;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welroren.R;
import com.welroren.common.Constants;
import com.welroren.common.Utility;
import com.welroren.db.model.OrderModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {

	private Context context;
	private List<OrderModel> data = new ArrayList<OrderModel>();
	private OrderModel.OrderCompartor comparator;
	private String[] statusArray;

	/**
	 * A non-null list becomes the backing list itself, so changes made here also appear in the
	 * caller's list. Null leaves a fresh empty list, and the initial list stays unsorted until
	 * addData runs.
	 */
	public OrderListAdapter(Context context, List<OrderModel> data) {
		this.context = context;
		if (data != null) {
			this.data = data;
		}
		comparator = new OrderModel.OrderCompartor();
	}

	/**
	 * Appends the new rows and then re-sorts the whole list; a null argument is ignored.
	 */
	public synchronized void addData(List<OrderModel> data) {
		if (data != null) {
			this.data.addAll(data);
			Collections.sort(this.data, comparator);
		}
	}

	public void clearData() {
		data.clear();
	}

	/**
	 * Changes only the first order whose id matches; an unknown id does nothing.
	 */
	public void updateOrderStatus(long orderId, int status) {
		for (int i = 0; i < data.size(); i++) {
			if (orderId == data.get(i).getOrderid()) {
				data.get(i).setStatus(status);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public OrderModel getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it changes whenever sorting moves a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when there is no view to recycle. A recycled view already carries
		// its holder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.order_item, null);

			holder.orderId = (TextView) convertView.findViewById(R.id.order_item_id);
			holder.orderTime = (TextView) convertView.findViewById(R.id.order_item_time);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.order_item_type_icon);
			holder.typeTxt = (TextView) convertView.findViewById(R.id.order_item_type_txt);
			holder.orderStatus = (TextView) convertView.findViewById(R.id.order_item_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderModel model = getItem(position);
		holder.orderId.setText(Long.toString(model.getOrderid()));
		holder.orderTime.setText(Utility.getDateYMDHMStr(model.getOrderTime()));

		// The home-clean icon is the fallback. A type outside these five keeps that icon and does
		// not set the label text.
		int drawableId = R.drawable.order_homeclean;
		switch (model.getOrdertype()) {
		case Constants.Order.ORDER_TYPE_HOME_CLEAN:
			holder.typeTxt.setText(R.string.home_home_clean);
			drawableId = R.drawable.order_homeclean;
			break;
		case Constants.Order.ORDER_TYPE_HOURLY_WORKER:
			holder.typeTxt.setText(R.string.home_hourly_worker);
			drawableId = R.drawable.order_hourlyworker;
			break;
		case Constants.Order.ORDER_TYPE_INFANTS_NURSE:
			holder.typeTxt.setText(R.string.home_infants_nurse);
			drawableId = R.drawable.order_infantsnurse;
			break;
		case Constants.Order.ORDER_TYPE_AGED_CARE:
			drawableId = R.drawable.order_agedcare;
			holder.typeTxt.setText(R.string.home_aged_care);
			break;
		case Constants.Order.ORDER_TYPE_CONFINEMENT_NURSE:
			holder.typeTxt.setText(R.string.home_confinement_nurse);
			drawableId = R.drawable.order_confinementnurse;
			break;
		}
		holder.typeIcon.setImageResource(drawableId);
		setOrderStautsDesc(model.getStatus(), holder.orderStatus);

		return convertView;
	}

	private void setOrderStautsDesc(int status, TextView tView) {
		// The status strings are loaded from resources on first use and reused afterwards.
		if (statusArray == null || statusArray.length == 0)
			statusArray = context.getResources().getStringArray(R.array.order_status);

		// Each known status selects a fixed index in order_status (0 to 3) and a text color. Any
		// other status leaves the text and color unchanged.
		switch (status) {
		case Constants.Order.ORDER_STATUS_SUCCESS:
			tView.setText(statusArray[0]);
			tView.setTextColor(Color.parseColor("#ff696a"));
			break;
		case Constants.Order.ORDER_STATUS_SENDED:
			tView.setText(statusArray[1]);
			tView.setTextColor(Color.parseColor("#ffa400"));
			break;
		case Constants.Order.ORDER_STATUS_IN_SERVICE:
			tView.setText(statusArray[2]);
			tView.setTextColor(Color.parseColor("#45aaa2"));
			break;
		case Constants.Order.ORDER_STATUS_DOWE:
			tView.setText(statusArray[3]);
			tView.setTextColor(Color.parseColor("#61c8f9"));
			break;
		}

	}

	private static class ViewHolder {
		TextView orderId;
		TextView orderTime;
		ImageView typeIcon;
		TextView typeTxt;
		TextView orderStatus;
	}
}
