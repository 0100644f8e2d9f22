/*
 * Checks how Datas hands the config to its callback. The cached config.json answers at once, and a
 * download answers later and overwrites the cache. Data that cannot be read reaches no callback.
 * The callback records the developer email of each config it gets, so the list's size counts the
 * calls and each entry shows which source answered.
 */
package ru.lanlelin.mcpe.maps;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatasTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final List<String> emails = new ArrayList<>();
    private final Datas.Callback callback = (inform, context) -> emails.add(inform.getDev().getEmail());

    @Test
    public void theCacheAnswersAtOnceAndTheDownloadLaterAndOnlyOnce() throws Exception {
        // The cached copy carries a different email from the server's config, so each answer can
        // be traced to its source.
        Host.cache("developer@localhost", "cached@localhost");
        // Host.cache turned updates off; turning them back on makes this Datas download as well.
        Host.setUpdate(true);

        new Datas(activity).getJson(callback);
        assertEquals(1, emails.size());
        assertEquals("cached@localhost", emails.get(0));
        // The download answers on a later looper turn, as the second call.
        Host.idleUntil(() -> emails.size() == 2);
        assertEquals("developer@localhost", emails.get(1));
        assertTrue(Host.read(new File(activity.getFilesDir(), "config.json")).contains("developer@localhost"));

        // A second Datas gives exactly one more call, from the cache, which now holds the
        // downloaded email.
        new Datas(activity).getJson(callback);
        Host.idleAWhile();
        assertEquals(3, emails.size());
        assertEquals("developer@localhost", emails.get(2));
    }

    @Test
    public void aFailedDownloadAnErrorPageAndAnUnreadableCacheGiveNoCallback() throws Exception {
        try (FileOutputStream out = activity.openFileOutput("config.json", 0)) {
            // A JSON array cut short, which cannot be parsed.
            out.write("{\"app\": [".getBytes());
        }
        Host.download();
        // With the server stopped, the download fails on connecting.
        Host.stopServer();
        HttpServer errorPage = null;
        try {
            new Datas(activity).getJson(callback);
            Host.idleAWhile();
            assertEquals(0, emails.size());

            // A body that is not JSON is neither passed on nor cached.
            errorPage = Host.serve(Host.port(), "<html><body>Server error</body></html>".getBytes());
            new Datas(activity).getJson(callback);
            Host.idleAWhile();
            assertEquals(0, emails.size());
            // The cache keeps its broken text, so the HTML was not written over it.
            assertEquals("{\"app\": [", Host.read(new File(activity.getFilesDir(), "config.json")));
        } finally {
            if (errorPage != null) errorPage.stop(0);
            // Restarts the python server, which later tests expect on this port.
            Host.startServer();
        }
    }
}
