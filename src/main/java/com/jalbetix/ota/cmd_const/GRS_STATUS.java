/*
 * Declares five constants, the last named Unknow; it has no behavior.
 */
package com.jalbetix.ota.cmd_const;

public enum GRS_STATUS {
    Standalone_L,
    Standalone_R,
    GRS_L,
    GRS_R,
    Unknow
}
