/*
 * Captures a household client, household and profile ids, a category list and credentials when
 * built, and when run passes all of them unchanged, in one call, to
 * MainActivity.lambdaApplyKidsCategories on whatever thread invokes run.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;

public final class ApplyKidsCategoriesRunnable implements Runnable {

        public final MainActivity activity;
        public final HouseholdClient client;
        public final String householdId;
        /**
         * Holds the caller's list itself, not a copy, so changes made before run executes are what
         * the activity method receives.
         */
        public final ArrayList categories;
        public final CredentialStore.Credentials credentials;
        public final String profileId;

        public ApplyKidsCategoriesRunnable(MainActivity activity, HouseholdClient client, String householdId, ArrayList categories, CredentialStore.Credentials credentials, String profileId) {
            this.activity = activity;
            this.client = client;
            this.householdId = householdId;
            this.categories = categories;
            this.credentials = credentials;
            this.profileId = profileId;
        }

        @Override
        public final void run() {
            activity.lambdaApplyKidsCategories(client, householdId, categories, credentials, profileId);
        }
    }
