/*
 * Runs the start screen. It asks for storage write access if it is missing, loads settings through
 * Datas.getJson, and loads the header image. It then runs the ad consent step before revealing the
 * content in place of the progress spinner. mInform feeds the image URL, the analytics key, the
 * policy URL and the ad ids. checkConsent picks a route, builds adRequest and calls setAdMob,
 * which reveals the content and loads the ads, and closing the consent form loops back into
 * checkConsent. The buttons open the bonus and instruction screens, the policy page and a share
 * chooser, and screen changes show the interstitial when one exists.
 */
package ru.lanlelin.mcpe.maps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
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
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class Main extends AppCompatActivity {

    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.text)
    TextView text;
    @BindView(R.id.layoutAdView)
    LinearLayout layoutAdView;
    @BindView(R.id.aviProgress)
    AVLoadingIndicatorView aviProgress;
    /**
     * Five buttons in id order. onShow makes each one visible, and it runs only after mInform is
     * set.
     */
    @BindViews({R.id.buttonShare, R.id.buttonGetBonus, R.id.buttonInstructions, R.id.buttonPolicy, R.id.buttonNext})
    List<Button> buttonList;

    private ConsentForm form;
    /**
     * Rebuilt by each consent route before setAdMob. Only the non-personalized route adds the npa
     * extra, and every ad load and interstitial reload reuses the current value.
     */
    private AdRequest adRequest;
    /**
     * Null until setAdMob finds an interstitial id, and until then showInterstitial skips it.
     */
    private InterstitialAd mInterstitialAd;
    private AdView adView;

    private Datas.Inform mInform;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since window features can't be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);
        // Follows setContentView because binding looks the views up in the inflated layout.
        ButterKnife.bind(this);

        // Asks only when access is not already granted, using request code 1. Loading goes on at
        // once without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }

        new Datas(this).getJson(new Datas.Callback() {
            @Override
            public void onComplete(Datas.Inform inform, final Context context) {
                // Stored first because the image URL and every later step read it.
                mInform = inform;
                // Consent and ads start once the header image has loaded, or has failed to load
                // (onError), so that the content shows either way.
                Picasso.with(Main.this)
                        .load(mInform.getApp().getImgmain())
                        .into(image, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                checkConsent(Main.this);
                            }

                            @Override
                            public void onError() {
                                checkConsent(Main.this);
                            }
                        });
            }
        });

    }

    @OnClick({R.id.buttonShare, R.id.buttonGetBonus, R.id.buttonInstructions, R.id.buttonPolicy, R.id.buttonNext})
    public void onViewClicked(View view) {

        switch (view.getId()) {
            case R.id.buttonGetBonus:
                startActivity(new Intent(this, Bonus.class));
                showInterstitial();
                break;
            case R.id.buttonInstructions:
                startActivity(new Intent(this, Instructions.class));
                showInterstitial();
                break;
            case R.id.buttonPolicy:
                // Buttons become visible only in onShow, after mInform is set, so the policy URL
                // is available here. The chooser lets the user pick the app that opens it.
                Uri uriUrl = Uri.parse(mInform.getHttp().getPolicyurl());
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uriUrl), getResources().getString(R.string.buttonPolicy)));
                break;
            case R.id.buttonShare:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareBody = getResources().getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + getPackageName();

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // A chooser titled with the buttonShare string appears on every share.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.buttonShare)));
                break;
            // Next leads to the same Instructions screen as the instructions button.
            case R.id.buttonNext:
                startActivity(new Intent(this, Instructions.class));
                showInterstitial();
                break;
        }
    }

    /**
     * Starts analytics and reveals the content. It runs on each setAdMob call and on the no-ads
     * path.
     */
    private void onShow() {

        // A key of length 0 or 1 is ignored, so a key such as "ab" activates Yandex Metrica and
        // "a" does not. Activation repeats whenever onShow runs again.
        if ((mInform.getDev().getMetrika() != null) && (mInform.getDev().getMetrika().length() > 1)) {
            YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder(mInform.getDev().getMetrika());
            YandexMetrica.activate(getApplicationContext(), configBuilder.build());
            YandexMetrica.enableActivityAutoTracking(getApplication());
        }
        text.setVisibility(View.VISIBLE);
        // ScrollingMovementMethod lets long text scroll inside the view's bounds.
        text.setMovementMethod(new ScrollingMovementMethod());
        image.setVisibility(View.VISIBLE);
        for (int i = 0; i < buttonList.size(); i++) {
            buttonList.get(i).setVisibility(View.VISIBLE);
        }
        aviProgress.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null ad section and a set adRequest, and each caller provides both first.
     */
    private void setAdMob(Context context) {
        onShow();
        // The adView check keeps later consent passes from adding a second banner to layoutAdView.
        if ((mInform.getAd().getBanner() != null) && (adView == null)) {

            adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(mInform.getAd().getBanner());
            adView.loadAd(adRequest);
            layoutAdView.addView(adView);
        }

        // Rebuilt on every call, unlike the banner, so each pass replaces the interstitial with
        // one loaded from the newest adRequest.
        if (mInform.getAd().getInterstetial() != null) {
            mInterstitialAd = new InterstitialAd(this);

            mInterstitialAd.setAdUnitId(mInform.getAd().getInterstetial());

            mInterstitialAd.loadAd(adRequest);
        }

    }


    private void showInterstitial() {
        if (mInterstitialAd != null) {

            mInterstitialAd.show();
            // Reloads right after showing, with the same request, so a later screen change has an
            // ad on its way.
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
        // A single publisher id from the settings is sent with the consent lookup.
        String[] publisherIds = {mInform.getAd().getPubid()};
        // Marks the user as not under the age of consent before the status is fetched.
        ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
                // User's consent status successfully updated.

                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        if (mInform.getAd() != null) {
                            Bundle extras = new Bundle();
                            // An npa value of 1 tells AdMob to serve non-personalized ads.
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

            // A failed lookup falls back to the form so the user still gets to choose.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                showConsentForm(context);
            }
        });
    }


    /**
     * Builds and loads the consent form with both ad options. It is shown once loaded. Closing it
     * re-runs checkConsent to read the new status, and an error sets up ads without the npa extra.
     */
    private void showConsentForm(final Context context) {
        // Left null when the policy URL can't be parsed. Only the stack trace is printed, and the
        // form is built anyway.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(mInform.getHttp().getPolicyurl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        // Assigned before load is called, so the listener finds the field already set when it
        // shows the form.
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

                    // Neither argument is read, and routing starts over from checkConsent.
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

        // Loading runs in the background, and nothing is displayed before onConsentFormLoaded
        // fires.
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
