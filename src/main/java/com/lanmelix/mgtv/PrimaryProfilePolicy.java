package com.lanmelix.mgtv;

import java.util.List;

/**
 * Which adult profile on this TV belongs to the household owner. The choice is kept while it
 * stays valid for the same household; a TV that moves to another household, or has no adult
 * profile, needs the household reviewed before an owner is named.
 */
final class PrimaryProfilePolicy {
    private PrimaryProfilePolicy() {}

    static final class Viewer {
        final String id;
        final String name;
        final boolean child;

        Viewer(String id, String name, boolean child) {
            this.id = id;
            this.name = name;
            this.child = child;
        }
    }

    static final class Decision {
        final boolean needsHouseholdReview;
        final String ownerId;
        /**
         * The account's name, shown for the owner while its profile is still called "Default";
         * "" when the account has no usable name.
         */
        final String suggestedName;

        Decision(boolean needsHouseholdReview, String ownerId, String suggestedName) {
            this.needsHouseholdReview = needsHouseholdReview;
            this.ownerId = ownerId;
            this.suggestedName = suggestedName;
        }
    }

    static Decision resolve(String household, String storedHousehold, String storedOwnerId,
            String snapshotName, List<Viewer> viewers) {
        // The owner of an earlier household is not handed to a new one.
        if (!storedHousehold.isEmpty() && !storedHousehold.equals(household)) return new Decision(true, "", "");
        String name = snapshotName == null ? "" : snapshotName.trim();
        Viewer owner = null;
        // A stored owner stays while it is still an adult profile here.
        for (Viewer viewer : viewers) if (!viewer.child && viewer.id.equals(storedOwnerId)) owner = viewer;
        // Otherwise an adult profile named like the account, then Default, then the first adult.
        if (owner == null && !name.isEmpty()) {
            for (Viewer viewer : viewers) if (owner == null && !viewer.child && viewer.name.equalsIgnoreCase(name)) owner = viewer;
        }
        if (owner == null) for (Viewer viewer : viewers) if (!viewer.child && viewer.id.equals("default")) owner = viewer;
        if (owner == null) for (Viewer viewer : viewers) if (owner == null && !viewer.child) owner = viewer;
        if (owner == null) return new Decision(true, "", "");
        boolean usable = name.length() <= 40 && name.chars().noneMatch(Character::isISOControl);
        return new Decision(false, owner.id, usable ? name : "");
    }
}
