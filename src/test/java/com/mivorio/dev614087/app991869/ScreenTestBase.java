/*
 * Gives each audio-screen test a fresh AppHost and player fakes before it runs, and afterwards
 * closes every activity controller it built, the host and the local HTTP server. open starts from
 * StartActivity's list, clicks the row whose label matches the screen, and builds the screen from
 * the intent the launcher recorded. The tap, click, menu and choose helpers then act on that
 * screen and call host.runServices, so what the action started has run before the test checks.
 * serve must run before any screen reaches the server; the test thread and the server's threads
 * share statusPage, statusRequests, hold and halfSent.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the audio screens' tests share: the screen opened from the launcher with AppHost in the
 * system's place, the machine's local radio and file server, and a user's taps, menus and waits.
 */
public abstract class ScreenTestBase {
    /**
     * Package name with its trailing dot, so a simple class name can be appended to it.
     */
    static final String P = "com.mivorio.dev614087.app991869.";
    /**
     * Size of the /tone.ogg body: 5 × 1024 × 1024 = 5,242,880 zero bytes, sent as two halves of
     * 2,621,440.
     */
    static final int TONE_BYTES = 5 * 1024 * 1024;

    AppHost host;
    /**
     * Every controller that open builds, the launcher's included, so close can tear each one down.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private HttpServer server;
    /** What the local radio's SHOUTcast server reports on /7.html. */
    volatile String statusPage = "<html><body>5,1,12,100,4,128,Evening show</body></html>";
    /** When set, the file server stops half way until it is counted down. */
    CountDownLatch hold;
    /**
     * Incremented on the server's thread for each /7.html request; volatile so the test thread
     * sees the count.
     */
    volatile int statusRequests;
    /**
     * Counted down when send has written a first half while hold is set; with a count of one, only
     * the first held response releases waiters.
     */
    final CountDownLatch halfSent = new CountDownLatch(1);

    @Before
    public void setUp() {
        // The host's player knows every source: a minute long, prepared at once. Asset sources are
        // told apart by their offset in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The transform's string becomes the data source's key, so two sources differ only when
        // their offsets differ, whatever the descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        host = new AppHost();
    }

    /** Closes what the test opened: windows and services left open would run on into later tests. */
    @After
    public void close() {
        for (ActivityController<?> controller : opened) {
            // Skips controllers whose activity a test already destroyed.
            if (!controller.get().isDestroyed()) {
                // Pause, stop and destroy in Android's order, so each lifecycle callback that
                // releases resources runs.
                controller.pause().stop().destroy();
            }
        }
        host.close();
        if (server != null) {
            // A delay of zero stops at once, without waiting for exchanges in progress, such as
            // one parked on hold.
            server.stop(0);
        }
    }

    /** The machine's own radio and file server, which the track arrays point at. */
    void serve() throws IOException {
        // Binds only the loopback address at a fixed port; if the port is taken, create throws and
        // the test fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8379), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            send(exchange, "text/html", statusPage.getBytes("UTF-8"));
        });
        server.createContext("/tone.ogg", exchange -> send(exchange, "audio/ogg", new byte[TONE_BYTES]));
        server.start();
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declares the full length up front, so while the second half waits the client knows the
        // body is incomplete.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sends and flushes the first half, so the client has received it before the server
            // blocks.
            out.write(body, 0, body.length / 2);
            out.flush();
            if (hold != null) {
                halfSent.countDown();
                try {
                    // Waits at most 10 seconds; the result is not checked, so after that the rest
                    // is sent anyway.
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Writes the remainder; for an odd length such as 5 bytes, the halves are 2 and 3.
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (IOException e) {
            // The client went away: a cancelled download.
        }
    }

    /**
     * Opens the screen by its title on the launcher's list, with the AutoPlayTrack extra when it is
     * not negative, and lets the system run what it starts.
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int autoPlayTrack) throws Exception {
        ActivityController<StartActivity> launcher = Robolectric.buildActivity(StartActivity.class).setup();
        opened.add(launcher);
        StartActivity start = launcher.get();
        // The screen's label from the manifest, which is the text the launcher shows on its row.
        String title = start.getPackageManager().getActivityInfo(new ComponentName(start, screen), 0).loadLabel(start.getPackageManager()).toString();
        // The launcher's ListView is taken to be the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose item text equals the label is clicked.
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The click only records the start; the intent is taken from that record and checked to
        // name the screen.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (autoPlayTrack >= 0) {
            // Added after the launcher built the intent, so the screen receives the extra as if
            // the launcher had put it there.
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        host.runServices();
        return controller;
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates and binds its rows only on layout; measuring and laying out at 480
        // by 800 pixels gives the helpers rows to find, where otherwise the child count is zero
        // and view holders are null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static List<String> rowTitles(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out within the 800-pixel height are read, in screen order.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void tapRow(Activity activity, int position) throws Exception {
        // Throws NullPointerException if the position has no laid-out row.
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runServices();
    }

    void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.runServices();
    }

    /** Long-presses a row, chooses the context menu entry with that title, and lets the system run. */
    void choose(Activity activity, int position, int titleRes) throws Exception {
        pick(activity, position, titleRes);
        host.runServices();
    }

    static void pick(Activity activity, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Has the row fill the menu as a long press would, through its own context-menu code.
        list(activity).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // Compares against the resolved string; if several entries share the title, the last
            // one wins.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(activity.getString(titleRes), chosen);
        // Delivered straight to the activity, not through the menu's own click path.
        activity.onContextItemSelected(chosen);
    }

    static String text(Object window, int id) {
        View view = window instanceof Dialog ? ((Dialog) window).findViewById(id) : ((Activity) window).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus a main-looper idle, about five seconds, so
        // background threads and posted work both advance.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        // Creation then preparation, so the items reflect what onPrepareOptionsMenu shows or
        // hides.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String sharedText(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    Intent nextStart(Class<?> service) {
        // Drains the record of service starts; starts of other services are consumed and not
        // returned.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // Reached when no recorded start names the service.
        throw new AssertionError("no start of " + service.getName());
    }
}
