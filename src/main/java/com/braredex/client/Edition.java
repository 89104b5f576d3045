/*
 * Picks the build edition by matching the hard-coded version string against a fixed list of
 * suffixes, tried top to bottom, and returns the first that matches. For "5.00-comgate", none of
 * the earlier suffixes match, so the result is COMGATE.
 */
package com.braredex.client;

public enum Edition {
    STANDARD,
    SUNMI,
    MYPOS,
    ELCOM,
    HUAWEI,
    PT7003,
    AMAZON,
    BESTSERON,
    SUMUPSDK,
    COMGATE,
    TEYA,
    ICOD,
    TEST,
    SHADOW;

    /**
     * Order matters: the "bsr" and "a" checks have no leading dash, so they would match any
     * version string ending in those letters before any later check is reached. If no suffix
     * matches, the result is STANDARD.
     */
    public static Edition getEdition() {
        String full = "5.00-comgate";
        if (full.endsWith("-sunmi")) {
            return SUNMI;
        }
        if (full.endsWith("-teya")) {
            return TEYA;
        }
        if (full.endsWith("bsr")) {
            return BESTSERON;
        }
        if (full.endsWith("-mypos")) {
            return MYPOS;
        }
        if (full.endsWith("-elcom")) {
            return ELCOM;
        }
        if (full.endsWith("-h")) {
            return HUAWEI;
        }
        if (full.endsWith("-pt")) {
            return PT7003;
        }
        if (full.endsWith("a")) {
            return AMAZON;
        }
        if (full.endsWith("-sumup")) {
            return SUMUPSDK;
        }
        if (full.endsWith("-comgate")) {
            return COMGATE;
        }
        if (full.endsWith("-icod")) {
            return ICOD;
        }
        if (full.endsWith("-tst")) {
            return TEST;
        }
        if (full.endsWith("-sh")) {
            return SHADOW;
        }
        return STANDARD;
    }

    /**
     * The constant's own name is the value sent to the API, so renaming a constant changes what
     * the server receives.
     */
    public String getApiValue() {
        return this.name();
    }
}
