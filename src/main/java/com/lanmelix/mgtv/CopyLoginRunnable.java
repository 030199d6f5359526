/*
 * Runnable that carries credentials, a token, a provider row, a label, a dialog and a flag array,
 * and when run forwards them to MainActivity.lambdaCopyLoginFromOtherTv.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;

public final class CopyLoginRunnable implements Runnable {

                public final MainActivity activity;
                /**
                 * A boolean array is a mutable holder: the same array is shared with the creator,
                 * so flags set by either side before or after run are visible to both.
                 */
                public final boolean[] flags;
                public final AlertDialog dialog;
                public final CredentialStore.Credentials credentials;
                public final String token;
                public final ProviderList.Row row;
                public final String label;

                public CopyLoginRunnable(MainActivity activity, boolean[] flags, AlertDialog dialog, CredentialStore.Credentials credentials, String token, ProviderList.Row row, String label) {
                    this.activity = activity;
                    this.flags = flags;
                    this.dialog = dialog;
                    this.credentials = credentials;
                    this.token = token;
                    this.row = row;
                    this.label = label;
                }

                @Override
                public final void run() {
                    activity.lambdaCopyLoginFromOtherTv(flags, dialog, credentials, token, row, label);
                }
            }
