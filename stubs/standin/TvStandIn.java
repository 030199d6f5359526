/*
 * The TV stand-in: the device this app runs on here, not part of the app. It starts MainActivity under
 * Robolectric with native graphics on a 1920x1080 television screen, takes the remote's keys as typed
 * lines on standard input, runs the main looper between them so background work lands, draws the
 * screen's frames meanwhile (so what animates as it draws, a ScrollView's smooth scroll, moves on),
 * prints the focused view, the texts on screen and each Toast shown, and writes the screen (the
 * activity, every dialog shown and the Toast still showing) to a PNG file on request. The TV's H.264
 * and AAC decoders are Decoders' MediaCodec shadows; its file and folder picker answers the app's
 * latest picker request with a path ('pick PATH'), handed out by Storage. When the app closes (its
 * activity finishes), the TV shows its home screen: the stand-in says so and ends. Start it with the
 * README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.mgtv.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TvStandIn.SCREEN)
public class TvStandIn {
    /** A 1920x1080 television: 960x540 dp at xhdpi. */
    public static final String SCREEN = "w960dp-h540dp-land-television-xhdpi";
    static final int WIDTH = 1920, HEIGHT = 1080;

    static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("up", KeyEvent.KEYCODE_DPAD_UP), Map.entry("down", KeyEvent.KEYCODE_DPAD_DOWN),
            Map.entry("left", KeyEvent.KEYCODE_DPAD_LEFT), Map.entry("right", KeyEvent.KEYCODE_DPAD_RIGHT),
            Map.entry("ok", KeyEvent.KEYCODE_DPAD_CENTER), Map.entry("back", KeyEvent.KEYCODE_BACK),
            Map.entry("menu", KeyEvent.KEYCODE_MENU), Map.entry("guide", KeyEvent.KEYCODE_GUIDE),
            Map.entry("info", KeyEvent.KEYCODE_INFO), Map.entry("ch+", KeyEvent.KEYCODE_CHANNEL_UP),
            Map.entry("ch-", KeyEvent.KEYCODE_CHANNEL_DOWN), Map.entry("last", KeyEvent.KEYCODE_LAST_CHANNEL),
            Map.entry("play", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), Map.entry("pause", KeyEvent.KEYCODE_MEDIA_PAUSE),
            Map.entry("rw", KeyEvent.KEYCODE_MEDIA_REWIND), Map.entry("ff", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
            Map.entry("search", KeyEvent.KEYCODE_SEARCH), Map.entry("captions", KeyEvent.KEYCODE_CAPTIONS),
            Map.entry("del", KeyEvent.KEYCODE_DEL), Map.entry("enter", KeyEvent.KEYCODE_ENTER),
            Map.entry("settings", KeyEvent.KEYCODE_SETTINGS));

    /** When each Toast shown so far came (the looper's clock), and how many of them are printed. */
    static final List<Long> toastTimes = new ArrayList<>();
    static int toastsPrinted;
    /** The screen the frames are drawn on while the looper runs. */
    static Bitmap frame;
    /** The app's latest file or folder picker request, until 'pick' answers it. */
    static Intent picker;

    /** Keys come from standard input, or from the file named as the first argument. */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) System.setProperty("standin.keys", args[0]);
        Result result = new JUnitCore().run(TvStandIn.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // A TV is worked with a remote, never by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Decoders.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        settle(1500);
        System.out.println("MG Media is on. Keys: up down left right ok back menu guide info ch+ ch- last play"
                + " pause rw ff search captions del enter 0-9; 'type TEXT'; 'pick PATH'; 'wait SECONDS'; 'shot FILE.png'; 'quit'.");
        describe(activity);
        String keys = System.getProperty("standin.keys");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                keys == null ? System.in : new FileInputStream(keys), StandardCharsets.UTF_8));
        // Lines are read on their own thread: as a TV's, the app's main thread runs on while no key comes.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try { for (String next; (next = in.readLine()) != null; ) lines.add(next); } catch (IOException ignored) { }
            lines.add("quit");
        }, "keys");
        reader.setDaemon(true);
        reader.start();
        while (!activity.isFinishing()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); continue; }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) return;
            if (line.equals("windows")) {
                for (View w : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))
                    System.out.println(w + " " + w.getWidth() + "x" + w.getHeight() + " vis=" + w.getVisibility() + " focus=" + w.hasWindowFocus());
                continue;
            }
            if (line.startsWith("shot ")) {
                shot(line.substring(5).trim());
                System.out.println("wrote " + line.substring(5).trim());
                continue;
            }
            if (line.startsWith("wait ")) settle((long) (Double.parseDouble(line.substring(5).trim()) * 1000));
            else if (line.startsWith("type ")) type(line.substring(5));
            else if (line.startsWith("pick ")) pick(activity, line.substring(5).trim());
            else if (line.length() == 1 && Character.isDigit(line.charAt(0))) press(KeyEvent.KEYCODE_0 + line.charAt(0) - '0');
            else if (KEYS.containsKey(line)) press(KEYS.get(line));
            else { System.out.println("unknown: " + line); continue; }
            settle(600);
            if (!activity.isFinishing()) describe(activity);
        }
        System.out.println("app closed");
    }

    /** The picker's answer once the user chooses path: a file, or a folder for a folder picker. */
    static void pick(Activity activity, String path) {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            String action = next.intent.getAction();
            if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) picker = next.intent;
        }
        if (picker == null) {
            System.out.println("no picker is open");
            return;
        }
        boolean folder = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction());
        File chosen = new File(path);
        if (!chosen.exists() || chosen.isDirectory() != folder) {
            System.out.println("the picker shows no " + (folder ? "folder " : "file ") + path);
            return;
        }
        Intent request = picker;
        picker = null;
        shadow.receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(folder ? Storage.folder(chosen) : Storage.file(chosen)));
    }

    /** Runs the main looper for about the given real time, moving its clock along. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw(frame);
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Toast> toasts() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        while (toastTimes.size() < shown.size()) toastTimes.add(SystemClock.uptimeMillis());
        return shown;
    }

    static String text(Toast toast) {
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    /** The windows on screen, bottom first: by window type, then in the order they were added. */
    static List<View> windows() {
        List<View> out = new ArrayList<>();
        for (View view : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (view.getVisibility() == View.VISIBLE && view.getWidth() > 0) out.add(view);
        }
        out.sort(Comparator.comparingInt(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type));
        return out;
    }

    /** The topmost window: the last shown dialog, else the activity. */
    static View top() {
        List<View> all = windows();
        return all.get(all.size() - 1);
    }

    /** Gives the top window the input focus, as the window manager does; keys go to it alone. */
    static void focusTop() {
        View top = top();
        for (View window : windows()) {
            boolean focus = window == top;
            if (window.hasWindowFocus() != focus) {
                ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "windowFocusChanged",
                        ReflectionHelpers.ClassParameter.from(boolean.class, focus));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a key through the top window's input stages, as the remote does: the app sees it, then focus moves. */
    static void press(int code) {
        long now = SystemClock.uptimeMillis();
        send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        send(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    static void send(KeyEvent event) {
        focusTop();
        top().getViewRootImpl().dispatchInputEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the focused field, as the remote's on-screen keyboard would. */
    static void type(String text) {
        View focused = top().findFocus();
        if (focused instanceof EditText field) {
            field.append(text);
            field.setSelection(field.length());
            return;
        }
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events != null) for (KeyEvent event : events) send(event);
    }

    static void describe(Activity activity) {
        View window = top();
        View focused = window.findFocus();
        System.out.println("focus: " + (focused == null ? "none" : label(focused)));
        List<String> texts = new ArrayList<>();
        collect(window, texts);
        System.out.println("screen: " + String.join(" | ", texts));
        List<Toast> shown = toasts();
        for (; toastsPrinted < shown.size(); toastsPrinted++) System.out.println("toast: " + text(shown.get(toastsPrinted)));
        System.out.flush();
    }

    static String label(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (text.isEmpty() && view instanceof ViewGroup) {
            List<String> inner = new ArrayList<>();
            collect(view, inner);
            text = String.join(" ", inner);
        }
        if (text.isEmpty() && view.getContentDescription() != null) text = view.getContentDescription().toString();
        return view.getClass().getSimpleName() + " \"" + text + "\"";
    }

    static void collect(View view, List<String> texts) {
        if (!view.isShown() || texts.size() >= 60) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ').trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Writes the screen to a PNG file. */
    static void shot(String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        draw(bitmap);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Draws every window, bottom first, at its place on the screen, and the last Toast while it shows. */
    static void draw(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        List<Toast> shown = toasts();
        int last = shown.size() - 1;
        if (last < 0 || SystemClock.uptimeMillis() - toastTimes.get(last)
                > (shown.get(last).getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) return;
        // As the TV draws a text Toast: light text on a dark rounded box, centred near the bottom.
        TextView toast = new TextView(RuntimeEnvironment.getApplication());
        toast.setText(text(shown.get(last)));
        toast.setTextColor(Color.WHITE);
        toast.setTextSize(16);
        toast.setPadding(48, 24, 48, 24);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xE6303030);
        box.setCornerRadius(48);
        toast.setBackground(box);
        toast.measure(View.MeasureSpec.makeMeasureSpec(WIDTH * 2 / 3, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        toast.layout(0, 0, toast.getMeasuredWidth(), toast.getMeasuredHeight());
        canvas.translate((WIDTH - toast.getWidth()) / 2f, HEIGHT - toast.getHeight() - 128);
        toast.draw(canvas);
    }
}
