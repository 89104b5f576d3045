/*
 * Marks a company by holding only its CompanyId.
 */
package com.braredex.client.settings.company;

public class Company {
    CompanyId companyId;
}
