/*
 * Lists recharge packages as selectable rows showing a name and a price, with one row highlighted.
 * A click moves the selection: the old row's isSelected is cleared, the new one is set, both rows
 * are redrawn, and the listener is told which package was chosen. The highlight comes from each
 * entity's isSelected flag, while selectedPosition only tracks which index to clear next.
 */
package com.sellevik.social.me.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevik.social.R;
import com.sellevik.social.entity.RechargeEntity;

import java.util.List;

public class RechargeAdapter extends RecyclerView.Adapter<RechargeAdapter.ViewHolder> {

    // 默认选中第一个
    private int selectedPosition = 0;
    private List<RechargeEntity> packageList;
    private OnPackageSelectListener listener;

    public RechargeAdapter(List<RechargeEntity> packageList, OnPackageSelectListener listener) {
        this.packageList = packageList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recharge, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RechargeEntity vipPackage = packageList.get(position);

        holder.tvCoin.setText(vipPackage.chargeName);
        // A ¥ sign is prefixed to chargeValue as it stands, with no rounding or formatting.
        holder.tvPrice.setText("¥" + vipPackage.chargeValue);

        // 设置选中状态
        if (vipPackage.isSelected) {
            holder.itemView.setBackgroundResource(R.drawable.bg_package_selected);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_package_unselected);
        }

        // Clicking the row that is already selected does nothing, so the listener fires only on a
        // change. Going from index 0 to 2 clears 0, sets 2, redraws both rows and reports package
        // 2.
        holder.itemView.setOnClickListener(v -> {
            if (selectedPosition != position) {
                packageList.get(selectedPosition).isSelected = false;
                // Both the old and the new row must be redrawn; notifying only the new one would
                // leave two rows highlighted.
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
        TextView tvCoin;
        TextView tvPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCoin = itemView.findViewById(R.id.tv_coin);
            tvPrice = itemView.findViewById(R.id.tv_price);
        }
    }

    /**
     * Called once per selection change with the newly chosen package. It is not called for the
     * initial selection.
     */
    public interface OnPackageSelectListener {
        void onPackageSelected(RechargeEntity vipPackage);
    }
}
