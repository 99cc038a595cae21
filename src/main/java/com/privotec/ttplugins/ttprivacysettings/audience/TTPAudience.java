/*
 * Holds one fixed audience mode given at construction.
 */
package com.privotec.ttplugins.ttprivacysettings.audience;

import com.privotec.ttplugins.ttpcore.enums.AudienceMode;

/**
 * The game's audience, from privacySettings.audienceMode.
 */
public class TTPAudience {
    private final AudienceMode mAudienceMode;

    public TTPAudience(AudienceMode audienceMode) {
        mAudienceMode = audienceMode;
    }

    public AudienceMode getAudienceMode() {
        return mAudienceMode;
    }

    public boolean isUnderAged() {
        // Only CHILDREN counts as under-aged; NON_CHILDREN and MIXED_UNKNOWN both give false.
        return mAudienceMode == AudienceMode.CHILDREN;
    }
}
