/*
 * Lets items and categories share colour, category filtering and search text.
 */
package com.braredex.client.connector.info;

import com.braredex.client.connector.info.category.CategoryId;

public interface Selectable
{
  int getColor();

  boolean isInCategory(CategoryId categoryId);

  String getFindText();
}
