/*
 * Three text sizes; TextCommand maps S2 and S3 to larger print.
 */
package com.braredex.client.print.paper.command;

public enum  FontSize{
        NORMAL,
        S2,
        S3
    }
