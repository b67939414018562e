/*
 * Binds UserOrder items from the inherited list into rows showing course name, creation time,
 * price, status text and order number. getView inflates a row only when no recycled view is given,
 * caches its text views in a ViewHolder set as the view's tag, then fills them from mItems at that
 * position; getOrderStatus turns the status code into a string resource.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.UserOrder;
import com.cylefen.meiti.util.DateUtils;

import java.text.MessageFormat;
import java.util.Date;

public class UserOrderListAdapter extends MyListAdapter<UserOrder> {

    public UserOrderListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and searched with findViewById; recycled rows bring their
        // holder back through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.user_order_list_item2, null);
            holder.mCourseNameTextView = (TextView) convertView.findViewById(R.id.user_order_list_item_course);
            holder.mCreateTimeTextView = (TextView) convertView.findViewById(R.id.user_order_list_item_time);
            holder.mTotalPriceTextView = (TextView) convertView.findViewById(R.id.user_order_list_item_total_price);
            holder.mStatusTextView = (TextView) convertView.findViewById(R.id.user_order_list_item_status);
            holder.mOrderNoTextView = (TextView) convertView.findViewById(R.id.user_order_list_item_no);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserOrder userOrder = mItems.get(position);
        holder.mCourseNameTextView.setText(userOrder.getPurchaseCourseName());
        // The creation time is read as epoch milliseconds, as Date(long) expects.
        String orderTime = DateUtils.dfFull.format(new Date(userOrder.getCreateTime()));
        holder.mCreateTimeTextView.setText(orderTime);
        // MessageFormat puts the yuan price into the placeholder of the currency pattern resource.
        String priceStr = MessageFormat.format(mContext.getString(R.string.price_with_currency_symbol), userOrder.getPurchasePriceYuan());
        holder.mTotalPriceTextView.setText(priceStr);
        holder.mStatusTextView.setText(getOrderStatus(userOrder.getOrderStatus()));
        holder.mOrderNoTextView.setText(userOrder.getOrderNo());
        return convertView;
    }

    /**
     * Keeps one row's text views so rebinding skips repeated view lookups.
     */
    public final class ViewHolder {
        public TextView mCourseNameTextView;
        public TextView mCreateTimeTextView;
        public TextView mTotalPriceTextView;
        public TextView mStatusTextView;
        public TextView mOrderNoTextView;
    }

    /**
     * Codes must match exactly, case included; null or any other code gives the unknown string,
     * and calling equals on the constants keeps null from throwing.
     */
    private String getOrderStatus(String orderStatus) {
        final String FINISHED = "FINISHED", WAITPAY = "WAITPAY", CLOSED = "CLOSED";
        if (FINISHED.equals(orderStatus)) {
            return mContext.getString(R.string.order_status_finish);
        } else if (WAITPAY.equals(orderStatus)) {
            return mContext.getString(R.string.order_status_wait_pay);
        } else if (CLOSED.equals(orderStatus)) {
            return mContext.getString(R.string.order_status_close);
        } else {
            return mContext.getString(R.string.order_status_unknown);
        }
    }
}
