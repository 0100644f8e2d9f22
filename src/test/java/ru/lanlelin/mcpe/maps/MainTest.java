/*
 * Drives the Main screen. At start it asks for storage write permission and shows its header
 * image, text and buttons. It opens the share, policy, bonus and instructions intents, and screens
 * that show a header image keep their content when that image fails to load. Screens are started
 * from either a downloaded or a cached config, and intents are read back through Host.started.
 */
package ru.lanlelin.mcpe.maps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startAsksForStorageThenShowsHeaderImageTextAndButtons() throws Exception {
        Host.download();
        Main main = Host.start(Main.class);

        // Robolectric records the permission request as a started activity with the platform's
        // request-permissions action and extra.
        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", permission.getAction());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permission.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        ImageView image = (ImageView) main.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // main.png of the stub server is 320 x 160; bonus.png is 200 x 200.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text).getVisibility());
        for (int id : new int[]{R.id.buttonShare, R.id.buttonGetBonus, R.id.buttonInstructions,
                R.id.buttonPolicy, R.id.buttonNext}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aHeaderImageThatFailsToLoadStillLeavesEachScreenItsContent() throws Exception {
        // Both header image paths are rewritten to maps/missing.png, so the image load fails on
        // each screen that shows one.
        Host.cache("maps/main.png", "maps/missing.png", "maps/bonus.png", "maps/missing.png");
        for (Class<? extends Activity> screen : Arrays.asList(Main.class, Install.class, Bonus.class)) {
            // Host.start already waits for the progress view to hide; a visible Share button shows
            // that the rest of the content came up as well.
            assertEquals(View.VISIBLE, Host.start(screen).findViewById(R.id.buttonShare).getVisibility());
        }
    }

    @Test
    public void buttonsShareOpenThePolicyAndOpenScreens() throws Exception {
        Host.cache();
        Main main = Host.start(Main.class);
        // Clears the permission request that start recorded, so that it is not read in place of a
        // click's intent.
        shadowOf(main).clearNextStartedActivities();

        Host.click(main, R.id.buttonShare);
        Intent share = Host.started(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Maps for MCPE: https://play.google.com/store/apps/details?id=ru.lanlelin.mcpe.maps",
                share.getStringExtra(Intent.EXTRA_TEXT));

        Host.click(main, R.id.buttonPolicy);
        Intent policy = Host.started(main);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Policy opens the config's policy link as a VIEW intent.
        assertEquals("http://localhost:8765/maps/policy.html", policy.getDataString());

        Host.click(main, R.id.buttonGetBonus);
        assertEquals(Bonus.class.getName(), Host.started(main).getComponent().getClassName());
        Host.click(main, R.id.buttonInstructions);
        assertEquals(Instructions.class.getName(), Host.started(main).getComponent().getClassName());
        Host.click(main, R.id.buttonNext);
        // Next and Instructions both open the Instructions screen.
        assertEquals(Instructions.class.getName(), Host.started(main).getComponent().getClassName());
    }
}
