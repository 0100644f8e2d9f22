package ru.lanlelin.mcpe.maps;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests and the start: the stub content server (stubs/server), the
 * config that Datas finds, and the main looper, which Robolectric does not run by itself.
 */
final class Host {

    private static Process server;

    private Host() {
    }

    /** Serves stubs/server with python3 on the loopback port that the app's server string names. */
    static void startServer() throws Exception {
        if (server != null && server.isAlive()) return;
        server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port()),
                "--bind", "127.0.0.1", "--directory", "stubs/server")
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port())) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stub content server did not start");
    }

    /** Serves body at a URL of its own on loopback, for archives that the stub server lacks. */
    static String serve(byte[] body) throws Exception {
        return "http://127.0.0.1:" + serve(0, body).getAddress().getPort() + "/archive.zip";
    }

    /** Serves body for every path on this loopback port (0: any free one). */
    static HttpServer serve(int port, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Serves a map archive cut short, whose unpacking fails part way. */
    static String serveCutArchive() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("Cut Map/levelname.txt"));
            for (int i = 0; i < 1000; i++) out.write(("line " + i + "\n").getBytes());
        }
        return serve(Arrays.copyOf(zip.toByteArray(), 60));
    }

    /** The loopback port of the content server, as the app's server string names it. */
    static int port() {
        return URI.create(app().getString(R.string.server)).getPort();
    }

    static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** The next Datas downloads the config from the content server. */
    static void download() throws Exception {
        startServer();
        setUpdate(true);
    }

    /**
     * Caches the stub server's config, with each (old, new) pair of texts replaced, as a saved
     * download would, so that the next Datas answers from it alone.
     */
    static void cache(String... replacements) throws Exception {
        startServer();
        String json = read(new File("stubs/server/" + app().getString(R.string.id_app)
                + "/" + app().getString(R.string.json_name)));
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        try (FileOutputStream out = app().openFileOutput(app().getString(R.string.json_name), 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        setUpdate(false);
    }

    static void setUpdate(boolean update) throws Exception {
        Field field = Datas.class.getDeclaredField("update");
        field.setAccessible(true);
        field.set(null, update);
    }

    /** Starts the screen and runs the main looper until its content shows. */
    static <T extends Activity> T start(Class<T> screen) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idleUntil(() -> shown(activity));
        return activity;
    }

    /** Runs the main looper for a while, giving a download the time to answer. */
    static void idleAWhile() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Clicks the view as a user would and runs what the click posted. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's newest start, with the chooser's target in place of a chooser. */
    static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    static boolean shown(Activity activity) {
        return activity.findViewById(R.id.aviProgress).getVisibility() == View.GONE;
    }

    /** Runs the main looper, moving its clock on, until done holds; fails after 30 s of it. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    /** The dialog shown last, while it is showing; null when it is not. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper until a dialog holding the view with this id shows, and returns it. */
    static Dialog awaitDialog(int id) throws InterruptedException {
        idleUntil(() -> dialog() != null && dialog().findViewById(id) != null);
        return dialog();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A private field of the app's own, as the screen holds it. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
