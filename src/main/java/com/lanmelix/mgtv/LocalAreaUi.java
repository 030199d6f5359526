/*
 * Runs the dialogs that tie a home ZIP code to a local area and stores one area choice per ZIP.
 * editZip checks for a five-digit ZIP and passes it to review. review loads the catalog, which is
 * built once from bundled assets and then cached. It then saves "atlanta-ga", keeps an existing
 * choice, or opens choose. confirm skips review when the ZIP already has a choice. Choices are
 * kept as a JSON object keyed by ZIP in one preference string. The done callback runs only when
 * the user finishes a path, never on Back.
 */
package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class LocalAreaUi {
    /**
     * Preference key whose value is a JSON object mapping ZIP to area id, for example
     * {"30303":"atlanta-ga"}.
     */
    static final String CHOICES = "local_area_choices_v1";
    /**
     * Set only after a full load inside the class lock, so if a load fails it stays null and the
     * next call tries again.
     */
    private static LocalAreaCatalog cached;

    static synchronized LocalAreaCatalog catalog(Context c) throws IOException {
        if (cached == null) {
            // History and crosswalk are loaded before cached is assigned, so callers never receive
            // a partly filled catalog.
            LocalAreaCatalog loaded = new LocalAreaCatalog(new InputStreamReader(c.getAssets().open("local-area/us-postal.tsv"), StandardCharsets.UTF_8), new InputStreamReader(c.getAssets().open("local-area/atlanta-stations.tsv"), StandardCharsets.UTF_8));
            loaded.history(new InputStreamReader(c.getAssets().open("local-area/atlanta-history.tsv"), StandardCharsets.UTF_8));
            loaded.crosswalk(new InputStreamReader(c.getAssets().open("local-area/us-zip-counties.tsv"), StandardCharsets.UTF_8));
            cached = loaded;
        }
        return cached;
    }

    static String choice(SharedPreferences p, String zip) {
        // A missing preference, unparsable JSON or a ZIP with no entry all give "", which callers
        // read as "not chosen yet".
        try { return new JSONObject(p.getString(CHOICES, "{}")).optString(zip, ""); }
        catch (Exception e) { return ""; }
    }
    /**
     * Reads, changes and rewrites the whole JSON map. If the stored value is corrupt it throws
     * instead of replacing the other ZIPs' choices.
     */
    static void save(SharedPreferences p, String zip, String area) {
        try {
            JSONObject choices = new JSONObject(p.getString(CHOICES, "{}"));
            choices.put(zip, area); p.edit().putString(CHOICES, choices.toString()).apply();
        } catch (Exception e) { throw new IllegalStateException("Could not save local area"); }
    }

    static void confirm(Activity a, SharedPreferences p, String zip, Runnable done) {
        // Any saved value, including "manual", counts as chosen and skips the dialog.
        if (!choice(p, zip).isEmpty()) { done.run(); return; }
        review(a, p, zip, done);
    }

    static void review(Activity a, SharedPreferences p, String zip, Runnable done) {
        LocalAreaCatalog data;
        try { data = catalog(a); } catch (IOException e) {
            // Continue stores "manual" so confirm will not ask again for this ZIP. Back saves
            // nothing and does not call done.
            new FullScreenDialog.Builder(a).setTitle("Local area unavailable")
                    .setMessage("Your saved lineup is unchanged. You can continue setup and choose channels manually.")
                    .setPositiveButton("Continue", (d,w) -> { save(p, zip, "manual"); done.run(); })
                    .setNegativeButton("Back", null).show();
            return;
        }
        String current = choice(p, zip);
        boolean suggested = data.suggestsAtlanta(zip);
        // True only for a saved area other than "manual" or "atlanta-ga"; the positive button then
        // finishes without saving anything.
        boolean keepOther = !current.isEmpty() && !"manual".equals(current) && !"atlanta-ga".equals(current);
        String message = (keepOther ? "Your existing local-area choice will be kept unless you change it.\n\n" : "")
                + "ZIP " + zip + "\n" + data.location(zip) + "\n\n"
                + (suggested ? "Recommended local area: Atlanta, Georgia. Please confirm." : "Choose your local area. The Atlanta pilot is available; this ZIP does not establish its TV market.")
                + "\n\nSaved channels, favorites and numbering stay unchanged. Provider feeds still need verification.";
        new FullScreenDialog.Builder(a).setTitle("Confirm your local area").setMessage(message)
                .setPositiveButton(keepOther ? "Keep current area" : (!"atlanta-ga".equals(current) && !suggested ? "Choose area" : "Confirm Atlanta"), (d,w) -> {
                    if (!keepOther) {
                        if (suggested || "atlanta-ga".equals(current)) save(p, zip, "atlanta-ga");
                        else { choose(a, p, zip, done); return; }
                    }
                    done.run();
                }).setNeutralButton("Change area", (d,w) -> choose(a, p, zip, done)).setNegativeButton("Back", null).show();
    }

    /**
     * Back from this list reopens review, so the user returns to the same confirmation instead of
     * leaving setup.
     */
    private static void choose(Activity a, SharedPreferences p, String zip, Runnable done) {
        new FullScreenDialog.Builder(a).setTitle("Choose local area")
                .setItems(new String[]{"Atlanta, Georgia — pilot", "Another area / choose channels manually"}, (d,w) -> { save(p, zip, w == 0 ? "atlanta-ga" : "manual"); done.run(); })
                .setNegativeButton("Back", (d,w) -> review(a, p, zip, done)).show();
    }

    static void editZip(Activity a, SharedPreferences p, String initial, Runnable done) {
        EditText zip = new EditText(a); zip.setSingleLine(); zip.setText(initial);
        zip.setContentDescription("Home ZIP code"); zip.setInputType(InputType.TYPE_CLASS_NUMBER);
        zip.setTextColor(0xFFF5F2EA); SearchKeyboard.bind(a, zip, "Home ZIP code");
        AlertDialog dialog = new FullScreenDialog.Builder(a).setTitle("Your local area").setMessage("Enter your full five-digit ZIP code.")
                .setView(zip).setPositiveButton("Look up", null).setNegativeButton("Cancel", null).create();
        // The click listener is attached after the dialog is shown because AlertDialog's builder
        // buttons dismiss the dialog; this way an invalid ZIP keeps it open and shows an error.
        dialog.setOnShowListener(d -> { zip.requestFocus(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = zip.getText().toString().trim();
            if (!value.matches("[0-9]{5}")) { zip.setError("Enter five digits"); return; }
            // "30303" passes the check, while "3030" or "30303-1234" are rejected. home_zip is
            // stored only when review calls done, so backing out keeps the previous home ZIP.
            dialog.dismiss(); review(a, p, value, () -> { p.edit().putString("home_zip", value).apply(); done.run(); });
        }); });
        FullScreenDialog.show(dialog);
    }

    static void sources(Activity a) {
        String text;
        // The whole asset is read before it is decoded as UTF-8, so a multibyte character cannot
        // be split across 4096-byte blocks. Any read error shows the fallback text instead.
        try (InputStream in = a.getAssets().open("local-area/SOURCES.txt")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] block = new byte[4096]; int n;
            while ((n = in.read(block)) != -1) b.write(block, 0, n);
            text = new String(b.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) { text = "Data-source notices unavailable."; }
        new FullScreenDialog.Builder(a).setTitle("Local-area data sources").setMessage(text).setPositiveButton("Close", null).show();
    }

}
