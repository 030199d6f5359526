/*
 * Treats two search identities as equivalent only when the existing policy is verified, both
 * scopes are equal and StationFeedIdentity finds their metadata the same.
 */
package com.lanmelix.mgtv;

final class SearchIdentityPolicy {
    private SearchIdentityPolicy() {}

    static boolean equivalent(String leftScope, String rightScope, String leftMetadata,
                              String rightMetadata, boolean verifiedExistingPolicy) {
        return verifiedExistingPolicy && leftScope.equals(rightScope)
                && StationFeedIdentity.sameMetadata(leftMetadata, rightMetadata);
    }
}
