/*
 * Declares public string constants grouped by model prefix: N3, N5, N6, N62, N96, N82, N86, UN20,
 * F900 and P100. Each group names the version text for a level-1 contact interface, a level-1
 * contactless interface, a level-2 contact kernel and nine scheme-specific level-2 kernels. The
 * class has no methods and no mutable state. Every group uses the same twelve name suffixes, so a
 * value is found by combining a model prefix with a fixed suffix.
 */
package com.dorvovan.oaf.apiv3.device;

/**
 * Each field is a static final String set from a literal, so Java treats it as a compile-time
 * constant and copies the value into every class that reads it. A changed value here reaches those
 * classes only after they are recompiled. Equal literals are interned, so constants in different
 * groups with identical text are the same String object.
 */
public class EmvKernelVersion {

    //N3 internal kernel versions
    public static final String EMV_KERNEL_N3_L1_CONTACT = "N3-IFM Version V1.0";
    public static final String EMV_KERNEL_N3_L1_CONTACTLESS = "N3-PCD Version V1.0";
    /**
     * This text is shared with the N5, N82, N86 and UN20 level-2 contact constants, while the N6,
     * N62 and N96 groups use different text here.
     */
    public static final String EMV_KERNEL_N3_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    /**
     * Among non-empty PayPass constants only N3 uses this text. N5, N6, N82, N86 and UN20 share
     * one value, and N62 and N96 share another.
     */
    public static final String EMV_KERNEL_N3_L2_PAYPASS = "MCLKERNEL V3.1.1";
    public static final String EMV_KERNEL_N3_L2_PAYWAVE = "XGDVCPS Version 1.0";
    public static final String EMV_KERNEL_N3_L2_UNIONPAY = "XGD qpboc L2";
    public static final String EMV_KERNEL_N3_L2_MIR = "XGDN3SW V1.0";
    public static final String EMV_KERNEL_N3_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N3_L2_DISCOVER = "XGD-DPAS";
    /**
     * These three constants are empty strings. N3 also declares PURE before JCB while every other
     * group declares JCB first; declaration order does not affect any value.
     */
    public static final String EMV_KERNEL_N3_L2_PURE = "";
    public static final String EMV_KERNEL_N3_L2_JCB = "";
    public static final String EMV_KERNEL_N3_L2_RUPAY = "";


    //N5 internal kernel versions
    public static final String EMV_KERNEL_N5_L1_CONTACT = "N5-IFM Version V1.0";
    public static final String EMV_KERNEL_N5_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    /**
     * This value separates the model and PCD with a space where the N3 contactless text uses a
     * hyphen, so exact string matches must use each group's own constant.
     */
    public static final String EMV_KERNEL_N5_L1_CONTACTLESS = "N5 PCD Version V1.0";
    public static final String EMV_KERNEL_N5_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N5_L2_PAYWAVE = "XGDVCPS V1.0";
    /**
     * N5, N6, N62, N96, N82, N86 and UN20 all share this UnionPay text; only N3 differs.
     */
    public static final String EMV_KERNEL_N5_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    /**
     * MIR text is non-empty only in the N3 and N5 groups.
     */
    public static final String EMV_KERNEL_N5_L2_MIR = "XGDN5SW V1.0";
    public static final String EMV_KERNEL_N5_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N5_L2_DISCOVER = "XGD-DPAS";
    public static final String EMV_KERNEL_N5_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N5_L2_PURE = "PURE CL v1.0";
    /**
     * N5 is the only group whose RuPay constant is non-empty.
     */
    public static final String EMV_KERNEL_N5_L2_RUPAY = "XGD qSPARC";


    //N6 internal kernel versions
    public static final String EMV_KERNEL_N6_L1_CONTACT = "N6-IFM Version V1.0";
    public static final String EMV_KERNEL_N6_L1_CONTACTLESS = "N6-PCD Version V1.0";
    public static final String EMV_KERNEL_N6_L2_CONTACT = "XGD-EMVCT Version V4.3f";
    public static final String EMV_KERNEL_N6_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N6_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N6_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N6_L2_MIR = "";
    public static final String EMV_KERNEL_N6_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    /**
     * N6, N62 and N96 share this Discover text, N3 and N5 share a shorter form, and N82, N86 and
     * UN20 each carry their own model-specific value.
     */
    public static final String EMV_KERNEL_N6_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N6_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N6_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N6_L2_RUPAY = "";


    //N62 internal kernel versions
    public static final String EMV_KERNEL_N62_L1_CONTACT = "N62-IFM V1.0";
    public static final String EMV_KERNEL_N62_L1_CONTACTLESS = "N62-PCD V1.0";
    /**
     * The N62 level-2 values match the N96 ones one for one, while the level-1 values differ by
     * model prefix. The two groups still have to be edited separately.
     */
    public static final String EMV_KERNEL_N62_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N62_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N62_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N62_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N62_L2_MIR = "";
    public static final String EMV_KERNEL_N62_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N62_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N62_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N62_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N62_L2_RUPAY = "";


    //N96 internal kernel versions
    public static final String EMV_KERNEL_N96_L1_CONTACT = "N96-IFM V1.0";
    public static final String EMV_KERNEL_N96_L1_CONTACTLESS = "N96-PCD V1.0";
    public static final String EMV_KERNEL_N96_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N96_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N96_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N96_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N96_L2_MIR = "";
    public static final String EMV_KERNEL_N96_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N96_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N96_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N96_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N96_L2_RUPAY = "";


    //N82 internal kernel versions
    public static final String EMV_KERNEL_N82_L1_CONTACT = "N82 V1.0";
    public static final String EMV_KERNEL_N82_L1_CONTACTLESS = "N82-PCD V1.0";
    /**
     * N82 and UN20 share every level-2 value except Discover, and N86 additionally differs from
     * them in PayWave.
     */
    public static final String EMV_KERNEL_N82_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_N82_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N82_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N82_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N82_L2_MIR = "";
    public static final String EMV_KERNEL_N82_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N82_L2_DISCOVER = "XGDN82SW-PCD V1.0";
    public static final String EMV_KERNEL_N82_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N82_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N82_L2_RUPAY = "";


    //N86 internal kernel versions
    public static final String EMV_KERNEL_N86_L1_CONTACT = "N86 V1.0";
    /**
     * This holds the same text as the N86 level-1 contact constant above, so the two N86 level-1
     * values cannot be told apart by value.
     */
    public static final String EMV_KERNEL_N86_L1_CONTACTLESS = "N86 V1.0";
    public static final String EMV_KERNEL_N86_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_N86_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N86_L2_PAYWAVE = "XGDVCPS 1.0";
    public static final String EMV_KERNEL_N86_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N86_L2_MIR = "";
    public static final String EMV_KERNEL_N86_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N86_L2_DISCOVER = "XGDN86SWV10 V1.0";
    public static final String EMV_KERNEL_N86_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N86_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N86_L2_RUPAY = "";


    //UN20 internal kernel versions
    public static final String EMV_KERNEL_UN20_L1_CONTACT = "UN20 V1.0";
    public static final String EMV_KERNEL_UN20_L1_CONTACTLESS = "UN20-PCD V1.0";
    public static final String EMV_KERNEL_UN20_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_UN20_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_UN20_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_UN20_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_UN20_L2_MIR = "";
    public static final String EMV_KERNEL_UN20_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_UN20_L2_DISCOVER = "XGDUN20SW-PCD V1.0";
    public static final String EMV_KERNEL_UN20_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_UN20_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_UN20_L2_RUPAY = "";


    //F900 internal kernel versions
    public static final String EMV_KERNEL_F900_L1_CONTACT = "";
    public static final String EMV_KERNEL_F900_L1_CONTACTLESS = "";
    public static final String EMV_KERNEL_F900_L2_CONTACT = "";
    public static final String EMV_KERNEL_F900_L2_PAYPASS = "";
    public static final String EMV_KERNEL_F900_L2_PAYWAVE = "";
    public static final String EMV_KERNEL_F900_L2_UNIONPAY = "";
    public static final String EMV_KERNEL_F900_L2_MIR = "";
    public static final String EMV_KERNEL_F900_L2_EXPRESSPAY = "";
    public static final String EMV_KERNEL_F900_L2_DISCOVER = "";
    public static final String EMV_KERNEL_F900_L2_JCB = "";
    public static final String EMV_KERNEL_F900_L2_PURE = "";
    public static final String EMV_KERNEL_F900_L2_RUPAY = "";


    //P100 internal kernel versions
    public static final String EMV_KERNEL_P100_L1_CONTACT = "";
    public static final String EMV_KERNEL_P100_L1_CONTACTLESS = "";
    public static final String EMV_KERNEL_P100_L2_CONTACT = "";
    public static final String EMV_KERNEL_P100_L2_PAYPASS = "";
    public static final String EMV_KERNEL_P100_L2_PAYWAVE = "";
    public static final String EMV_KERNEL_P100_L2_UNIONPAY = "";
    public static final String EMV_KERNEL_P100_L2_MIR = "";
    public static final String EMV_KERNEL_P100_L2_EXPRESSPAY = "";
    public static final String EMV_KERNEL_P100_L2_DISCOVER = "";
    public static final String EMV_KERNEL_P100_L2_JCB = "";
    public static final String EMV_KERNEL_P100_L2_PURE = "";
    public static final String EMV_KERNEL_P100_L2_RUPAY = "";
}
