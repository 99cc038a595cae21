/*
 * Gets the service map when TTPServiceManager's constructor finishes its setup.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

public interface TTPSetupListener {
    void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}
