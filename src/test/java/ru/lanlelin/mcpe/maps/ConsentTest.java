/*
 * Runs the same consent rules over all four screens in SCREENS, each started from a cached config.
 * Before a screen starts, consent() stores a status in ConsentInformation. Afterwards the test
 * reads the screen's form and adRequest fields by reflection. npa() pulls the AdMob extra out of
 * that request: "1" for non-personalized ads, null when the extra is absent. ConsentForm.load
 * reports a form error at once, so the tests close the form themselves by calling the listener it
 * stores.
 */
package ru.lanlelin.mcpe.maps;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The consent rules, run through each of the four screens, which each hold their own copy. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Main.class, Instructions.class, Install.class, Bonus.class);

    @Test
    public void aKnownChoiceSetsUpAdsWithoutTheForm() throws Exception {
        Host.cache();
        for (Class<? extends Activity> screen : SCREENS) {
            // The status is stored before each start so that the screen finds it while setting up.
            consent(ConsentStatus.NON_PERSONALIZED);
            Activity nonPersonalized = Host.start(screen);
            assertNull(Host.field(nonPersonalized, "form"));
            // Non-personalized consent shows up as npa "1" in the request's AdMob extras.
            assertEquals("1", npa(nonPersonalized));

            consent(ConsentStatus.PERSONALIZED);
            Activity personalized = Host.start(screen);
            assertNull(Host.field(personalized, "form"));
            // Personalized consent adds no npa extra, so npa() returns null.
            assertNull(npa(personalized));
        }
    }

    @Test
    public void anUnknownChoiceOpensTheFormWhoseErrorStillShowsTheContent() throws Exception {
        Host.cache();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = Host.start(screen);
            // With no stored choice, a form is built; the request then exists but carries no npa
            // extra.
            assertNotNull(Host.field(activity, "form"));
            assertNull(npa(activity));

            // Closing the form reads the status again.
            consent(ConsentStatus.NON_PERSONALIZED);
            ((ConsentFormListener) Host.field(Host.field(activity, "form"), "listener"))
                    .onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
            // After the close, the request carries npa "1", so it was built again from the status
            // that was just stored.
            assertEquals("1", npa(activity));
            // Puts the status back to UNKNOWN so that the next screen in the loop again starts
            // with no known choice.
            consent(ConsentStatus.UNKNOWN);
        }
    }

    @Test
    public void aFailedUpdateOpensTheForm() throws Exception {
        // Blanks this publisher id text in the cached config; with that, even a stored
        // PERSONALIZED status must not let a screen skip the form.
        Host.cache("pub-0000000000000000", "");
        consent(ConsentStatus.PERSONALIZED);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = Host.start(screen);
            assertNotNull(Host.field(activity, "form"));
            assertNull(npa(activity));
        }
    }

    @Test
    public void withNoAdSectionTheContentShowsWithoutConsentOrAds() throws Exception {
        // Renaming the "ad" key to "noad" removes the ad section from the config as the screens
        // read it; they must then build neither a form nor an ad request.
        Host.cache("\"ad\":", "\"noad\":");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = Host.start(screen);
            assertNull(Host.field(activity, "form"));
            assertNull(Host.field(activity, "adRequest"));
        }
    }

    /**
     * Writes the status straight into the stored consent for the app, as an earlier choice by the
     * user would.
     */
    private static void consent(ConsentStatus status) {
        ConsentInformation.getInstance(Host.app()).setConsentStatus(status);
    }

    /** The npa extra of the screen's ad request for AdMob; null when there is none. */
    private static String npa(Activity screen) throws Exception {
        // The request's networkExtras map is keyed by adapter class; AdMobAdapter's entry is a
        // Bundle, or null when none was added.
        Map<?, ?> extras = (Map<?, ?>) Host.field(Host.field(screen, "adRequest"), "networkExtras");
        Bundle admob = (Bundle) extras.get(AdMobAdapter.class);
        return admob == null ? null : admob.getString("npa");
    }
}
