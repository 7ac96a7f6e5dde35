package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.web.WebActivity;
import com.zenvero.uniad.AdvistaCustomAdapter;

import io.dcloud.api.custom.UniAdEvents;
import io.dcloud.api.custom.base.UniAdPrivacyConfig;
import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.UniAdCustomBaseLoader;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The example's host: plays uni-app's part around the adapter (an activity with a page, init,
 * getAdsByType, load and show) and the device's part (video playback through Robolectric's
 * ShadowMediaPlayer, TextureView surfaces, the activities the SDK starts, taps), under Robolectric.
 */
public class UniAppHost {
    /** Length of every creative's video on this device. */
    public static final int VIDEO_MS = 15000;
    public final Activity activity;
    public final FrameLayout page;
    public final AdvistaCustomAdapter adapter = new AdvistaCustomAdapter();
    private final Set<TextureView> surfaced = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Points the SDK's server settings at the stand-in server on this machine. */
    public UniAppHost(int serverPort) {
        String base = "http://127.0.0.1:" + serverPort;
        Constant.configUrl = base + "/sdk/config";
        Constant.bidUrl = base + "/sdk/bid";
        Constant.rewardUrl = base + "/sdk/reward";
        Constant.baseUrl = base + "/logstores/client-events/track/";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
    }

    public void init(String appId, boolean privacyAllowed) throws Exception {
        adapter.setPrivacyConfig(new UniAdPrivacyConfig(privacyAllowed));
        adapter.init(activity, new JSONObject().put("appid", appId));
        waitFor("init ", 10000);
    }

    /** getAdsByType and load; waits for the load's answer. */
    public UniAdCustomBaseLoader load(int type, UniAdSlot slot) {
        UniAdCustomBaseLoader loader = adapter.getAdsByType(type);
        loader.load(activity, slot);
        waitFor(kind(type) + " onLoad", 10000);
        return loader;
    }

    public static String kind(int type) {
        return type == 1 ? "splash" : type == 4 ? "native" : type == 9 ? "reward" : "interstitial";
    }

    /**
     * Lets the main looper and the clock run, 100 ms a step, until a callback line starting with
     * prefix is reported after this call (true), or timeoutMs of device time has passed (false).
     */
    public boolean waitFor(String prefix, long timeoutMs) {
        int seen = UniAdEvents.LINES.size();
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (SystemClock.uptimeMillis() < end) {
            step();
            List<String> lines = new ArrayList<>(UniAdEvents.LINES);
            for (int i = seen; i < lines.size(); i++) {
                if (lines.get(i).startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets ms of device time pass. */
    public void pass(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        for (View root : roots()) {
            makeSurfaces(root);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page and the window of the ad's dialog, where one shows. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** The device gives every TextureView on screen its surface. */
    private void makeSurfaces(View view) {
        if (view instanceof TextureView && view.isShown() && surfaced.add((TextureView) view)) {
            TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
            } else {
                surfaced.remove(view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                makeSurfaces(group.getChildAt(i));
            }
        }
    }

    /** The shown views that draw a bitmap, as image or backdrop, each as " id WIDTHxHEIGHT". */
    public String shownImages() {
        StringBuilder line = new StringBuilder();
        for (View root : roots()) {
            addImages(root, line);
        }
        return line.toString();
    }

    private void addImages(View view, StringBuilder line) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        if (!(drawable instanceof BitmapDrawable)) {
            drawable = view.getBackground();
        }
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap != null && view.isShown() && view.getId() != View.NO_ID) {
            line.append(' ').append(view.getResources().getResourceEntryName(view.getId()))
                    .append(' ').append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addImages(group.getChildAt(i), line);
            }
        }
    }

    /** The shown view with this id, in the ad's dialog first, then in the page. */
    public View find(int id) {
        List<View> roots = roots();
        Collections.reverse(roots);
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** A finger's tap in the middle of the view: down, up, then the click it makes. */
    public void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    /** Starts the activity the SDK asked for last, as the system would; null when it asked for none. */
    public Activity followStartedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        if (intent.getComponent() != null && WebActivity.class.getName().equals(intent.getComponent().getClassName())) {
            return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        }
        return null;
    }
}
