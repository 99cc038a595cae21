package com.privotec.ttplugins.ttpcore.interfaces.delegates;

/**
 * Lifecycle callbacks a service may take from the host Activity; each does nothing by default.
 */
public abstract class AppLifeCycleOptionalListener {
    /**
     * @return true when the back press was consumed
     */
    public boolean onBackPressed() {
        // false leaves the back press to the host.
        return false;
    }
}
