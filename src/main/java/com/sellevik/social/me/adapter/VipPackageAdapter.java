/*
 * Lists VIP packages as selectable rows showing a duration in months and a price, with the
 * selected row in the brand color. The constructor marks the first package selected to match
 * selectedPosition starting at 0, so the list must have at least one entry. Clicks then move the
 * selection like a radio group: clear the old flag, set the new one, redraw both rows and report
 * the choice to the listener.
 */
package com.sellevik.social.me.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevik.social.R;
import com.sellevik.social.entity.VipPackage;

import java.util.List;

public class VipPackageAdapter extends RecyclerView.Adapter<VipPackageAdapter.ViewHolder> {

    // 默认选中第一个
    private int selectedPosition = 0;
    private List<VipPackage> packageList;
    private OnPackageSelectListener listener;

    public VipPackageAdapter(List<VipPackage> packageList, OnPackageSelectListener listener) {
        this.packageList = packageList;
        this.listener = listener;
        // Throws IndexOutOfBoundsException on an empty list. Setting the flag keeps it in step
        // with selectedPosition 0, so the first click clears the right row.
        packageList.get(0).isSelected = true;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vip_package, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VipPackage vipPackage = packageList.get(position);

        // Appends a months suffix, so a duration of 3 renders as 3个月.
        holder.tvDuration.setText(vipPackage.duration + "个月");
        holder.tvPrice.setText("¥" + vipPackage.price);

        // 设置选中状态
        if (vipPackage.isSelected) {
            holder.itemView.setBackgroundResource(R.drawable.bg_package_selected);
            holder.tvDuration.setTextColor(holder.itemView.getResources().getColor(R.color.main_base_color));
            holder.tvPrice.setTextColor(holder.itemView.getResources().getColor(R.color.main_base_color));
        } else {
            // Background and both text colors are reset because a recycled holder keeps whatever
            // its previous bind set.
            holder.itemView.setBackgroundResource(R.drawable.bg_package_unselected);
            holder.tvDuration.setTextColor(holder.itemView.getResources().getColor(R.color.black));
            holder.tvPrice.setTextColor(holder.itemView.getResources().getColor(R.color.black));
        }

        // A click on the current row is ignored. From index 0, tapping index 1 clears package 0,
        // marks package 1, redraws rows 0 and 1, then reports package 1.
        holder.itemView.setOnClickListener(v -> {
            if (selectedPosition != position) {
                packageList.get(selectedPosition).isSelected = false;
                notifyItemChanged(selectedPosition);

                selectedPosition = position;
                packageList.get(selectedPosition).isSelected = true;
                notifyItemChanged(selectedPosition);

                listener.onPackageSelected(packageList.get(selectedPosition));
            }
        });
    }

    @Override
    public int getItemCount() {
        return packageList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDuration;
        TextView tvPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvPrice = itemView.findViewById(R.id.tv_price);
        }
    }

    /**
     * Notified only when a click changes the selection, never for the first package the
     * constructor marks as selected.
     */
    public interface OnPackageSelectListener {
        void onPackageSelected(VipPackage vipPackage);
    }
}
