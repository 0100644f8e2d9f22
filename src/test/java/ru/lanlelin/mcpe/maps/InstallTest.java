/*
 * Drives the Install screen. It covers the start, installing the config's map archive into the
 * worlds folder under external storage, and skipping zip entries whose paths climb out of that
 * folder. It also covers download and unpacking failures, and the rate, share, bonus and back
 * actions. Archives come from the stub server or from one-off loopback servers that Host.serve and
 * Host.serveCutArchive start, and their URLs are swapped into the cached config. Work that
 * finishes on later looper turns is awaited with Host.awaitDialog, idleUntil or idleAWhile.
 */
package ru.lanlelin.mcpe.maps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * Store page that the share text and the rating dialog's Yes button are expected to use.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=ru.lanlelin.mcpe.maps";

    private final File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");

    @Test
    public void startShowsHeaderImageTextAndButtons() throws Exception {
        Host.download();
        Install install = Host.start(Install.class);

        ImageView image = (ImageView) install.findViewById(R.id.image);
        // 320 px is the width of main.png, so Install shows the main header image, not the 200 px
        // bonus one.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        for (int id : new int[]{R.id.image, R.id.text, R.id.buttonShare, R.id.buttonInstall, R.id.buttonRate,
                R.id.buttonGetBonus}) {
            assertEquals(View.VISIBLE, install.findViewById(id).getVisibility());
        }
    }

    @Test
    public void installUnpacksTheMapDeletesTheDownloadAndShowsItsDialog() throws Exception {
        Host.cache();
        Install install = Host.start(Install.class);
        // Temp files are counted before the click, and the check is against this count rather than
        // zero, so files already in the temp folder do not fail it.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter download = (dir, name) -> name.startsWith("temp") && name.endsWith("download");
        int downloads = tmp.list(download).length;

        install.findViewById(R.id.buttonInstall).performClick();
        // The progress dialog shows right after the click, before the download ends.
        assertTrue(Host.dialog() instanceof ProgressDialog);
        // The finished dialog is recognised by its Get Bonus button.
        Dialog done = Host.awaitDialog(R.id.buttonGetBonus);

        assertEquals("Sample Map\n", Host.read(new File(worlds, "Sample Map/levelname.txt")));
        Host.idleUntil(() -> tmp.list(download).length == downloads); // deleted after unpacking
        done.findViewById(R.id.buttonRate).performClick();
        // Rate on the finished dialog opens the rating dialog.
        assertTrue(Host.dialog().findViewById(R.id.buttonRateYes) != null);
        Host.dialog().dismiss();
        // Get Bonus must start Bonus and close the finished dialog.
        done.findViewById(R.id.buttonGetBonus).performClick();
        assertEquals(Bonus.class.getName(), Host.started(install).getComponent().getClassName());
        assertFalse(done.isShowing());
    }

    @Test
    public void entriesThatWouldLandOutsideTheFolderAreSkipped() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The first entry climbs to the parent of minecraftWorlds. The second resolves to the
            // sibling folder minecraftWorldsX, whose path begins with the worlds path, so a plain
            // string-prefix check would let it through. The third is an ordinary entry.
            for (String name : Arrays.asList("../outside.txt", "../minecraftWorldsX/sibling.txt", "Map/inside.txt")) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so the inside file reads back as
                // "Map/inside.txt".
                out.write(name.getBytes());
            }
        }
        // Swaps the map URL in the cached config for this zip, served on a free loopback port.
        Host.cache("http://localhost:8765/maps/map.zip", Host.serve(zip.toByteArray()));
        Install install = Host.start(Install.class);

        Host.click(install, R.id.buttonInstall);
        Host.awaitDialog(R.id.buttonGetBonus);

        assertEquals("Map/inside.txt", Host.read(new File(worlds, "Map/inside.txt")));
        assertFalse(new File(worlds.getParentFile(), "outside.txt").exists());
        assertFalse(new File(worlds.getParentFile(), "minecraftWorldsX/sibling.txt").exists());
    }

    @Test
    public void aFailedDownloadOrUnpackingClosesTheProgressAndShowsNoDialog() throws Exception {
        // Points the map URL at maps/missing.zip, so that the download fails.
        Host.cache("maps/map.zip", "maps/missing.zip");
        Install install = Host.start(Install.class);

        Host.click(install, R.id.buttonInstall);
        Host.idleAWhile();

        // Nothing was unpacked, so the worlds folder does not exist.
        assertFalse(worlds.exists());
        assertNull(Host.dialog());

        // Second case: a zip cut to 60 bytes, installed from a new screen so that the changed
        // config is read.
        Host.cache("http://localhost:8765/maps/map.zip", Host.serveCutArchive());
        Host.click(Host.start(Install.class), R.id.buttonInstall);
        Host.idleAWhile();

        assertNull(Host.dialog());
    }

    @Test
    public void rateShareGetBonusAndBack() throws Exception {
        Host.cache();
        Install install = Host.start(Install.class);

        Host.click(install, R.id.buttonRate);
        // Yes opens the store page as a VIEW intent and closes the rating dialog.
        Host.dialog().findViewById(R.id.buttonRateYes).performClick();
        Intent store = Host.started(install);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertNull(Host.dialog());

        Host.click(install, R.id.buttonRate);
        // Not opens mail to the developer address instead, and also closes the dialog.
        Host.dialog().findViewById(R.id.buttonRateNot).performClick();
        Intent mail = Host.started(install);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer%40localhost?subject=Suggestions%20for%20improvement", mail.getDataString());
        assertNull(Host.dialog());

        Host.click(install, R.id.buttonShare);
        assertEquals("Maps for MCPE: " + STORE, Host.started(install).getStringExtra(Intent.EXTRA_TEXT));
        // Get Bonus works from the screen itself too, not only from the finished dialog.
        Host.click(install, R.id.buttonGetBonus);
        assertEquals(Bonus.class.getName(), Host.started(install).getComponent().getClassName());
        install.onBackPressed();
        assertTrue(install.isFinishing());
    }
}
