// Stands for AlignEnum of the payment terminal maker's device SDK: alignment of printed content.
package com.dorvovan.oaf.apiv3.device.printer;

public enum AlignEnum {
    LEFT,
    CENTER,
    RIGHT
}
