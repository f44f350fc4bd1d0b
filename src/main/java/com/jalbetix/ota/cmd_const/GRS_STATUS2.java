/*
 * Declares seven constants, the last named Unknow; it has no behavior.
 */
package com.jalbetix.ota.cmd_const;

public enum GRS_STATUS2 {
    Standalone_L,
    Standalone_R,
    GRS_L_Primary,
    GRS_L_Secondary,
    GRS_R_Primary,
    GRS_R_Secondary,
    Unknow
}
