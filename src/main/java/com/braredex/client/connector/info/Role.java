/*
 * Roles each carry a fixed list of rights and are stored by enum name.
 */
package com.braredex.client.connector.info;

import com.braredex.client.rights.Right;

public enum Role
{
  /**
   * admin, custom and none are built with no rights, so getRights returns an empty array for them.
   */
  admin(),
  custom(),
  accountant(Right.orders, Right.cashRegisterSettings, Right.deleteReceipt, Right.createNegativeReceipt, Right.updateBill, Right.addDiscount, Right.shiftSales, Right.allSales, Right.exportSales, Right.allReceipts, Right.stock,
    Right.createCustomer, Right.updateCustomer, Right.updateReceipt),
  user(Right.orders, Right.cashRegisterSettings, Right.createNegativeReceipt, Right.addDiscount, Right.shiftSales, Right.createCustomer, Right.updateCustomer),
  temp(Right.createNegativeReceipt),
  none();

  Right[] rights;

  Role(Right... rights)
  {
    this.rights = rights;
  }

  public String serialize()
  {
    return name();
  }

  public static Role deserialize(String s)
  {
    try
    {
      return Role.valueOf(s);
    } catch (IllegalArgumentException e)
    {
      // Unmatched names such as Admin, which differs only in case, become none.
      return none;
    }
  }

  public Right[] getRights()
  {
    return rights;
  }
}
