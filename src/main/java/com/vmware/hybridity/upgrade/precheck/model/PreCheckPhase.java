package com.vmware.hybridity.upgrade.precheck.model;

/**
 * The upgrade phases that a precheck task runs in.
 */
public enum PreCheckPhase {
    UPGRADE_PLANNING,
    UPGRADE_REALIZE_PRE_FLIGHT,
    UPGRADE_COMMIT
}
