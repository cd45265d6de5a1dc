/*
 * Renders a list of coin ledger entries in a RecyclerView, one item_coin_detail row per
 * CoinDetailEntity. Each row shows a label made from a fixed heading plus a business name chosen
 * by bizType, a signed amount with two decimals, and the entry's createTime exactly as stored.
 */
package com.sellevik.social.me.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.CoinDetailEntity;

import java.util.List;

public class CoinDetailListAdapter extends RecyclerView.Adapter<CoinDetailListAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so later changes the caller makes to this list appear only
     * after the caller notifies the adapter.
     */
    private List<CoinDetailEntity> mRecordList;

    public CoinDetailListAdapter(List<CoinDetailEntity> mRecordList) {
        this.mRecordList = mRecordList;
    }

    @NonNull
    @Override
    public CoinDetailListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_coin_detail, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CoinDetailListAdapter.ViewHolder holder, int position) {
        CoinDetailEntity data = mRecordList.get(position);

        // Two string resources joined by a hyphen; the second comes from getBizNameByType, so an
        // unknown bizType still yields a label, using the cash_error string.
        holder.tvType.setText(MyApplication.getContext().getString(R.string.coin_detail) + "-" + MyApplication.getContext().getString(getBizNameByType(data.bizType)));
        // inOutType 1 marks an outflow and gets a minus sign; every other value, 0 included, gets
        // a plus. An amount of 12.5 shows as -12.50 or +12.50, formatted with the default locale's
        // decimal separator.
        if (data.inOutType == 1) {
            holder.tvCoin.setText("-" + String.format("%.2f", data.amount));
        } else {
            holder.tvCoin.setText("+" + String.format("%.2f", data.amount));

        }
        holder.tvTime.setText(data.createTime);
    }


    @Override
    public int getItemCount() {
        return mRecordList.size();
    }


    /**
     * Maps a bizType code to a string resource id. Codes 1 to 5 have their own labels, and any
     * other value, including zero or negatives, falls to the default.
     */
    private int getBizNameByType(int type) {
        switch (type) {
            case 1:
                return R.string.gift_send;
            case 2:
                return R.string.gift_receive;
            case 3:
                return R.string.recharge;
            case 4:
                return R.string.cash_out;
            case 5:
                return R.string.commission;
            default:
                return R.string.cash_error;
        }
    }

    /**
     * Looks up the three TextViews once per inflated row, so binding does not repeat findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType;
        TextView tvCoin;
        TextView tvTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tv_type);
            tvCoin = itemView.findViewById(R.id.tv_change_coin);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }

}
