/*
 * Maps between a category list and spinner rows, where row 0 is a placeholder title meaning no
 * category and row n holds category n-1.
 */
package com.braredex.client.settings.item;

import com.braredex.client.connector.info.category.Category;
import com.braredex.client.connector.info.category.CategoryId;

import java.util.ArrayList;
import java.util.List;

public class CategoryHelper {
    private List<Category> categoryList;
    private String emptyTitle;

    public CategoryHelper(List<Category> categoryList, String emptyTitle) {
        this.categoryList = categoryList;
        this.emptyTitle = emptyTitle;
    }

    public List<String> toStringList() {
        List<String> p = new ArrayList<>();

        p.add(emptyTitle);
        for (Category c: categoryList) {
            p.add(c.getName());
        }

        return p;
    }

    /**
     * Returns 0 for a null or unknown id; e.g. with categories [A, B], B's id gives row 2.
     */
    public int getPosition(CategoryId categoryId) {
        if (categoryId != null) {
            for (int i = 0; i < categoryList.size(); i++) {
                if (categoryId.equals(categoryList.get(i).getCategoryId())) {
                    return i + 1; // +1 - a first empty row
                }
            }
        }

        return 0;
    }

    /**
     * Inverse of getPosition: row 0 yields null and row 2 yields categoryList.get(1); a row past
     * the list end throws.
     */
    public CategoryId fromPosition(int position) {
        if (position == 0)
            return null;

        return categoryList.get(position - 1).getCategoryId();
    }
}
