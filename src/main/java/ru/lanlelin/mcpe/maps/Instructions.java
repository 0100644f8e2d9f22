/*
 * Shows the instruction screen. It loads settings through Datas.getJson, runs the ad consent step,
 * and only then swaps the progress spinner for the text, image and buttons. The Datas callback
 * stores the settings in mInform, which checkConsent, setAdMob and showConsentForm all read.
 * checkConsent picks a route, builds adRequest and calls setAdMob, which reveals the content and
 * loads the banner and interstitial ads. Closing the consent form loops back into checkConsent,
 * and navigation from the buttons or the back key shows the interstitial when one exists.
 */
package ru.lanlelin.mcpe.maps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class Instructions extends AppCompatActivity {

    @BindView(R.id.text)
    TextView text;
    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.layoutAdView)
    LinearLayout layoutAdView;
    @BindView(R.id.aviProgress)
    AVLoadingIndicatorView aviProgress;

    /**
     * Holds the three buttons in the order of the ids, and onShow walks it to make each one
     * visible.
     */
    @BindViews({R.id.buttonShare, R.id.buttonGetBonus, R.id.buttonNext})
    List<Button> buttonList;

    /**
     * Stays null until setAdMob runs with an interstitial id, so showInterstitial does nothing
     * before the consent step ends or when no such id is configured.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Kept in a field because the form's own listener calls show on it once loading ends.
     */
    private ConsentForm form;
    /**
     * Set by the consent routing just before each setAdMob call. It carries the npa extra only on
     * the non-personalized route, and both ad loads and later interstitial reloads reuse it.
     */
    private AdRequest adRequest;
    private Datas.Inform mInform;
    private AdView adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.instructions);
        // Binding needs the inflated layout, so it follows setContentView, and a required view
        // missing from the layout makes it fail.
        ButterKnife.bind(this);

        // Content stays hidden until this callback fires. mInform must be set before checkConsent,
        // which reads the publisher id and the policy URL from it.
        new Datas(this).getJson(new Datas.Callback() {
            @Override
            public void onComplete(Datas.Inform inform, Context context) {
                mInform = inform;
                checkConsent(Instructions.this);
            }
        });
    }

    /**
     * Each branch that leaves the screen starts the next activity first and then calls
     * showInterstitial, which does nothing until an interstitial exists.
     */
    @OnClick({R.id.buttonShare, R.id.buttonGetBonus, R.id.buttonNext})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.buttonGetBonus:
                startActivity(new Intent(this, Bonus.class));
                showInterstitial();
                break;
            case R.id.buttonShare:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareBody = getResources().getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + getPackageName();

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // createChooser makes the system ask for the target app on every share, with the
                // buttonShare string as the title.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.buttonShare)));


                break;
            case R.id.buttonNext:
                startActivity(new Intent(this, Install.class));
                showInterstitial();
                break;
        }
    }


    /**
     * Runs on every setAdMob call as well as on the no-ads path. Repeated calls only set the same
     * visibility again.
     */
    private void onShow() {
        image.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);
        for (int i = 0; i < buttonList.size(); i++) {
            buttonList.get(i).setVisibility(View.VISIBLE);
        }
        aviProgress.setVisibility(View.GONE);
    }


    /**
     * Expects mInform.getAd() to be non-null and adRequest to be set, and each caller does both
     * before calling.
     */
    private void setAdMob(Context context) {
        onShow();
        // The adView == null check matters because setAdMob can run again after each consent pass
        // (closing the form calls checkConsent). Without it a second banner would be added to
        // layoutAdView.
        if ((mInform.getAd().getBanner() != null) && (adView == null)) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(mInform.getAd().getBanner());
            adView.loadAd(adRequest);
            layoutAdView.addView(adView);
        }
        // Unlike the banner, the interstitial is rebuilt on every call, so a later consent pass
        // replaces it with one loaded from the newer adRequest.
        if (mInform.getAd().getInterstetial() != null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(mInform.getAd().getInterstetial());
            mInterstitialAd.loadAd(adRequest);
        }

    }


    @Override
    public void onBackPressed() {
        // super finishes the screen first, and the interstitial is shown afterwards if one has
        // been set up.
        super.onBackPressed();
        showInterstitial();
    }

    private void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
            // A new load starts right after showing, with the same adRequest, so the next
            // navigation has an ad on its way.
            mInterstitialAd.loadAd(adRequest);
        }
    }

    private void checkConsent(final Context context) {
        // With no ad section there is no consent to ask for: the content shows without ads.
        if (mInform.getAd() == null) {
            onShow();
            return;
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // The consent lookup uses the single publisher id from the settings.
        String[] publisherIds = {mInform.getAd().getPubid()};
        // Marks the user as not under the age of consent before the status is requested.
        ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Stores the status just returned so the consent library keeps it.
                ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
                // User's consent status successfully updated.

                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        if (mInform.getAd() != null) {
                            Bundle extras = new Bundle();
                            // An npa value of 1 asks AdMob for non-personalized ads.
                            extras.putString("npa", "1");
                            adRequest = new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                    .build();
                            setAdMob(context);
                        }
                    } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                        if (mInform.getAd() != null) {
                            adRequest = new AdRequest.Builder()
                                    .build();
                            setAdMob(context);

                        }
                    } else {
                        showConsentForm(context);

                    }
                } else {
                    if (mInform.getAd() != null) {
                        adRequest = new AdRequest.Builder()
                                .build();
                        setAdMob(context);
                    }
                }
            }

            // When the status can't be fetched, the form is shown so the user can still make a
            // choice.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                showConsentForm(context);
            }
        });
    }


    /**
     * Builds the consent form with both the personalized and the non-personalized option. The form
     * is shown as soon as it loads. Closing it re-runs checkConsent so the new status is read
     * again. A form error sets up ads with a request that lacks the npa extra.
     */
    private void showConsentForm(final Context context) {
        // Stays null if the policy URL can't be parsed. The exception is only printed and the form
        // is still built.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(mInform.getHttp().getPolicyurl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        // The field is assigned here, before load is called, so it is already set when
        // onConsentFormLoaded reads it.
        form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        form.show();

                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // The status passed in here is not used; checkConsent fetches it again and
                    // routes from there.
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        checkConsent(context);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        if (mInform.getAd() != null) {
                            adRequest = new AdRequest.Builder()
                                    .build();
                            setAdMob(context);
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Loading runs in the background, and nothing appears until onConsentFormLoaded fires.
        form.load();
    }

    @Override
    protected void onDestroy() {
        // The banner is released with its screen.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
