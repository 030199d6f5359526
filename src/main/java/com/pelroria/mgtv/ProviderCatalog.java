package com.pelroria.mgtv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Catalog for household controls, tied to one provider source. Every request is refused once the
 * activity's provider source no longer equals the source this catalog was made for.
 */
class ProviderCatalog implements FamilyParentPanel.Catalog {

        final MainActivity activity;
        final String source;

        ProviderCatalog(final MainActivity activity, final String source) {
            this.activity = activity;
            this.source = source;
        }

        @Override
        public void search(final String query,
                           final FamilyParentPanel.Result<List<KidsAccessController.Content>> done,
                           final FamilyParentPanel.Result<String> failed) {
            load(query, null, done, failed);
        }

        @Override
        public void episodes(final KidsAccessController.Content series,
                             final FamilyParentPanel.Result<List<KidsAccessController.Content>> done,
                             final FamilyParentPanel.Result<String> failed) {
            load("", series, done, failed);
        }

        /**
         * Shared by search and episodes. A null series means a title search; otherwise the
         * episodes of series are listed. Every outcome is reported through done or failed.
         */
        private void load(final String query,
                          final KidsAccessController.Content series,
                          final FamilyParentPanel.Result<List<KidsAccessController.Content>> done,
                          final FamilyParentPanel.Result<String> failed) {
            // Checked before any work, so a stale catalog fails at once without touching the
            // network.
            if (!source.equals(activity.providerSourceIdentity())) {
                failed.accept("Source changed. Reopen household controls before choosing a title.");
                return;
            }
            // Credentials are read here on the calling thread, so the background task uses the
            // ones current when the request was made.
            final CredentialStore.Credentials credentials = activity.providerCredentials.current();
            try {
                activity.serverIo.execute(() -> {
                    // try-with-resources closes the catalog whether loading succeeds or throws.
                    try (VodCatalog catalog = new VodCatalog(activity.getCacheDir(), credentials)) {
                        final ArrayList<KidsAccessController.Content> results = new ArrayList<>();
                        if (series == null) {
                            for (VodCatalog.Item item : catalog.search(
                                    2, 0, query, false).items) {
                                results.add(new KidsAccessController.Content(source,
                                        item.isSeries ? "series" : "movie", item.id, item.name));
                            }
                        } else {
                            // Only id, name and isSeries are filled in. That is all the parent
                            // item this call is given.
                            final VodCatalog.Item parent = new VodCatalog.Item();
                            parent.id = series.id;
                            parent.name = series.title;
                            parent.isSeries = true;
                            for (VodCatalog.Item item : catalog.episodes(parent)) {
                                // Episode titles get the series title appended after a middle dot,
                                // for example "Pilot · Show". The series id is passed as well.
                                results.add(new KidsAccessController.Content(source, "episode", item.id,
                                        item.name + " · " + series.title, series.id));
                            }
                        }
                        activity.runOnUiThread(() -> {
                            // Checked again on the UI thread because the source may change or the
                            // activity stop during the load. In that case failed is called instead
                            // of done.
                            if (!activity.activityStarted || !source.equals(
                                    activity.providerSourceIdentity())) {
                                failed.accept("Source changed. Reopen household controls before choosing a title.");
                                return;
                            }
                            done.accept(results);
                        });
                    } catch (Exception error) {
                        // Any exception from loading or mapping ends up as this one message. done
                        // is not called in that case.
                        activity.runOnUiThread(() -> failed.accept(
                                "Provider titles could not load. Check this TV’s provider connection and try again."));
                    }
                });
            } catch (RejectedExecutionException busy) {
                // Thrown when serverIo refuses the task. Failure is then reported on the calling
                // thread and nothing is queued.
                failed.accept("Catalog check is busy. Try again shortly.");
            }
        }
    }
