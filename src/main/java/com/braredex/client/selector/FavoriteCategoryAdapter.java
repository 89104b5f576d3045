/*
 * Shows categories in a RecyclerView, where each row is an underlined name on a background taken
 * from the category colour. Each tap is forwarded to the OnClickSelectable callback. The adapter
 * keeps the list it was given rather than a copy, so getItemCount and binding always reflect that
 * list's current contents.
 */
package com.braredex.client.selector;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.category.Category;

import java.util.List;

public class FavoriteCategoryAdapter extends RecyclerView.Adapter<FavoriteCategoryAdapter.ViewHolder> {

    private final List<Category> boxes;
    private final OnClickSelectable onClickSelectable;

    public FavoriteCategoryAdapter(List<Category> categoryList, OnClickSelectable onClickSelectable) {
        this.boxes = categoryList;
        this.onClickSelectable = onClickSelectable;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_category, parent, false);
        TextView name = v.findViewById(R.id.category_name);
        // The underline is set once, when the view is created, so recycled rows keep it without
        // being restyled on each bind.
        name.setPaintFlags(name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category selectable = boxes.get(position);
        PosApplication.get().getSettingsStorage();
        holder.setCategoryName(selectable.getName());
        // A colour of 0 falls back to the stockItem colour resource. Any other value is applied
        // through SelectorFragment.setViewColor.
        if (selectable.getColor() == 0) {
            holder.getLinearLayout().setBackgroundResource(R.color.stockItem);
        } else {
            SelectorFragment.setViewColor(holder.getLinearLayout(), selectable.getColor());
        }
        // The listener is replaced on every bind, so a recycled row reports the category bound to
        // it now. This adapter reports only short clicks.
        holder.getLinearLayout().setOnClickListener(v -> onClickSelectable.onClick(selectable, false));
    }

    @Override
    public int getItemCount() {
        return boxes.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView categoryName;
        private final LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.category_name);
            linearLayout = itemView.findViewById(R.id.custom_variable_layout);
        }

        public void setCategoryName(String string) {
            this.categoryName.setText(string);
        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }
    }

    /**
     * Receives the tapped category. This adapter always passes false for isLong.
     */
    public interface OnClickSelectable {

        void onClick(Category category, boolean isLong);
    }
}
