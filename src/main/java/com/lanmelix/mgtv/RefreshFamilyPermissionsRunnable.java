/*
 * Runnable that captures a household client, household and profile ids, a token, a long since
 * value and a label, and passes them unchanged to MainActivity.lambdaRefreshFamilyPermissions when
 * run.
 */
package com.lanmelix.mgtv;

public final class RefreshFamilyPermissionsRunnable implements Runnable {

                public final MainActivity activity;
                public final HouseholdClient client;
                public final String householdId;
                public final String profileId;
                public final String token;
                /**
                 * Copied at construction; posting again with a newer value needs a new instance
                 * because every field is final.
                 */
                public final long since;
                public final String label;

                public RefreshFamilyPermissionsRunnable(MainActivity activity, HouseholdClient client, String householdId, String profileId, String token, long since, String label) {
                    this.activity = activity;
                    this.client = client;
                    this.householdId = householdId;
                    this.profileId = profileId;
                    this.token = token;
                    this.since = since;
                    this.label = label;
                }

                @Override
                public final void run() {
                    activity.lambdaRefreshFamilyPermissions(client, householdId, profileId, token, since, label);
                }
            }
