/*
 * Drives the Bonus screen against the loopback content server. Each test starts the screen through
 * Host, which either downloads the config or answers from a cached copy. It then checks the views,
 * the ad objects, the bonus download after a reward, and the dialogs. Downloads finish on later
 * turns of the main looper, so results are awaited with Host.awaitDialog or Host.idleAWhile rather
 * than read at once. bonusMap is the level file that unpacking the bonus archive is expected to
 * create under external storage.
 */
package ru.lanlelin.mcpe.maps;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BonusTest {

    /**
     * Level file of the unpacked bonus archive; the failure test expects it to be absent after
     * both attempts.
     */
    private final File bonusMap = new File(Environment.getExternalStorageDirectory(),
            "games/com.mojang/minecraftWorlds/Bonus Map/levelname.txt");

    @Test
    public void startShowsBonusImageTextButtonsAndSetsUpAds() throws Exception {
        // Host.download turns Datas updates on, so this test covers the config arriving by
        // download rather than from the cache.
        Host.download();
        Bonus bonus = Host.start(Bonus.class);

        ImageView image = (ImageView) bonus.findViewById(R.id.image);
        // bonus.png of the stub server is 200 x 200; main.png is 320 x 160.
        assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        for (int id : new int[]{R.id.image, R.id.text, R.id.buttonShare, R.id.buttonGet, R.id.buttonRate}) {
            assertEquals(View.VISIBLE, bonus.findViewById(id).getVisibility());
        }
        // The ad container is expected to hold exactly one view once the screen is set up.
        assertEquals(1, ((LinearLayout) bonus.findViewById(R.id.layoutAdView)).getChildCount());
        assertNotNull(Host.field(bonus, "mInterstitialAd"));
        assertNotNull(Host.field(bonus, "mRewardedVideoAd"));
    }

    @Test
    public void getWithNoFillDownloadsTheBonusAndItsDialogRates() throws Exception {
        Host.cache();
        Bonus bonus = Host.start(Bonus.class);

        Host.click(bonus, R.id.buttonGet);
        assertNull(Host.dialog()); // no rewarded ad is loaded yet, so Get waits for it
        // Waits up to 30 s of looper time for the dialog holding a Rate button, which appears once
        // the bonus is downloaded and unpacked.
        Dialog bonusDialog = Host.awaitDialog(R.id.buttonRate);

        assertEquals("Bonus Map\n", Host.read(bonusMap));
        bonusDialog.findViewById(R.id.buttonRate).performClick();
        // Rate closes the bonus dialog first; the rating dialog with its Yes button must then be
        // the latest one showing.
        assertFalse(bonusDialog.isShowing());
        assertNotNull(Host.dialog().findViewById(R.id.buttonRateYes));
    }

    @Test
    public void aRewardDownloadsTheBonus() throws Exception {
        Host.cache();
        Bonus bonus = Host.start(Bonus.class);

        // Calls the reward callback directly with an empty RewardItem, as a finished rewarded
        // video would, without pressing Get.
        bonus.onRewarded(new RewardItem() {
        });
        Host.awaitDialog(R.id.buttonRate);

        assertEquals("Bonus Map\n", Host.read(bonusMap));
    }

    @Test
    public void aFailedDownloadOrUnpackingClosesTheProgressAndShowsNoDialog() throws Exception {
        // Two failure cases in turn: an archive path named missing.zip on the stub server, and a
        // valid zip cut to 60 bytes whose unpacking stops part way.
        for (String archive : new String[]{"http://localhost:8765/maps/missing.zip", Host.serveCutArchive()}) {
            // Swaps this case's archive URL into the cached config; a new screen is started each
            // pass so that it reads it.
            Host.cache("http://localhost:8765/maps/bonus.zip", archive);
            Host.start(Bonus.class).onRewarded(new RewardItem() {
            });
            // There is no dialog to wait for, so the looper runs a fixed 20 rounds of 100 ms to
            // let the failure arrive.
            Host.idleAWhile();

            assertNull(Host.dialog());
        }
        // Checked once after both cases: neither attempt may leave the level file behind.
        assertFalse(bonusMap.exists());
    }

    @Test
    public void rateShareAndBack() throws Exception {
        Host.cache();
        Bonus bonus = Host.start(Bonus.class);

        Host.click(bonus, R.id.buttonRate);
        Host.dialog().findViewById(R.id.buttonRateNot).performClick();
        // The address comes from the cached config as developer@localhost; the mailto URI encodes
        // @ as %40 and spaces as %20.
        assertEquals("mailto:developer%40localhost?subject=Suggestions%20for%20improvement",
                Host.started(bonus).getDataString());
        Host.click(bonus, R.id.buttonShare);
        assertEquals("Maps for MCPE: https://play.google.com/store/apps/details?id=ru.lanlelin.mcpe.maps",
                Host.started(bonus).getStringExtra(Intent.EXTRA_TEXT));
        bonus.onBackPressed();
        assertTrue(bonus.isFinishing());
    }
}
