/*
 * Shows a bonus screen that loads the app's config, displays its bonus image, settles ad consent,
 * sets up banner, interstitial and rewarded ads, and after a reward downloads a zip and unpacks it
 * to external storage. Control runs from onCreate through Datas.getJson to the image load, then
 * into checkConsent. checkConsent may go through showConsentForm and back until a status is known,
 * and then calls setAdMob, which reveals the content and loads the ads. mInform and adRequest are
 * shared by every later step, so the consent flow must build adRequest before setAdMob uses it.
 * The Get button either shows a ready rewarded ad or sets showReward so a later load or failure
 * callback acts on the tap. onRewarded and the interstitial fallback both call downloadFile, whose
 * task writes a temp file, extracts it off the main thread and then shows a bonus dialog.
 */
package ru.lanlelin.mcpe.maps;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Bonus extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * The share, get and rate buttons in that order; onShow makes them all visible together.
     */
    @BindViews({R.id.buttonShare, R.id.buttonGet, R.id.buttonRate}) List<Button> buttonList;

    @BindView(R.id.layoutAdView) LinearLayout layoutAdView;
    @BindView(R.id.image) ImageView image;
    @BindView(R.id.text) TextView text;
    @BindView(R.id.aviProgress) AVLoadingIndicatorView aviProgress;

    /**
     * Set when Get is tapped before a rewarded ad is ready. onRewardedVideoAdLoaded then shows the
     * ad, or onRewardedVideoAdFailedToLoad shows the interstitial and starts the download, and
     * either path clears it.
     */
    private Boolean showReward = false;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Config from the latest getJson callback; every ad unit id, URL and email used below is read
     * from it.
     */
    private Datas.Inform mInform;
    private AdView adView;
    /**
     * Built by the consent flow, with the npa extra when consent is non-personalized, and reused
     * for every banner, interstitial and rewarded load and reload.
     */
    private AdRequest adRequest;
    /**
     * Kept in a field so the load listener can show the same form that was built.
     */
    private ConsentForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls have to stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.bonus);
        // The annotated fields stay null and the buttons do nothing until this binds them to the
        // inflated layout.
        ButterKnife.bind(this);
        // getJson can call back twice: once from the cached file and again after a fresh download.
        // Each call reloads the image and restarts the consent flow.
        new Datas(this).getJson(new Datas.Callback() {
            @Override
            public void onComplete(Datas.Inform inform, final Context context) {
                // Replaced on each callback, so values from a fresh download override those read
                // from the cached file.
                mInform = inform;
                Picasso.with(Bonus.this)
                        .load(mInform.getApp().getImgbonus())
                        .into(image, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // Consent and ad setup start once the image loads, or once it
                                // fails (onError), so the content is revealed either way.
                                checkConsent(Bonus.this);
                            }

                            @Override
                            public void onError() {
                                checkConsent(Bonus.this);
                            }
                        });
            }

        });
    }


    /**
     * Dispatches the three buttons: share sends a store link as plain text, Get shows a ready
     * rewarded ad or defers the request, and rate opens a two-choice dialog.
     */
    @OnClick({R.id.buttonShare, R.id.buttonGet, R.id.buttonRate})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.buttonShare:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // For package name p, the text is the app name, a colon, and the store page URL
                // ending in id=p.
                String msg = getResources().getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + getPackageName();
                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.buttonShare)));
                break;
            case R.id.buttonGet:
                // mRewardedVideoAd stays null when the config names no reward unit, and then the
                // tap is only remembered in showReward.
                if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                } else {
                    showReward = true;
                }
                break;
            case R.id.buttonRate:

                // Yes opens the app's store page and No opens a mail to the developer address from
                // the config; both close the dialog.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_rate);
                final Button buttonYes = dialog.findViewById(R.id.buttonRateYes);
                final Button buttonNot = dialog.findViewById(R.id.buttonRateNot);
                View.OnClickListener rateClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        Uri uri;
                        switch (view.getId()) {
                            case R.id.buttonRateYes:
                                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                intent = new Intent(Intent.ACTION_VIEW, uri);

                                startActivity(Intent.createChooser(intent, "Google Play"));
                                dialog.dismiss();
                                break;
                            case R.id.buttonRateNot:
                                intent = new Intent(Intent.ACTION_SENDTO);
                                // The address and subject are URI-encoded so spaces and reserved
                                // characters do not break the mailto URI.
                                intent.setData(Uri.parse("mailto:" + Uri.encode(mInform.getDev().getEmail()) + "?subject=" + Uri.encode("Suggestions for improvement")));
                                startActivity(Intent.createChooser(intent, "Send Email"));
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                buttonYes.setOnClickListener(rateClick);
                buttonNot.setOnClickListener(rateClick);
                dialog.show();

                break;
        }
    }

    /**
     * Swaps the loading spinner for the image, text and buttons. It may run more than once, which
     * only sets the same visibility again.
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
     * Reveals the content, then loads each ad type whose unit id the config gives, using the
     * adRequest the consent flow chose. Callers reach this only after checking that getAd() is
     * non-null. The banner is created once because adView is kept, but each call builds a new
     * interstitial and reloads the rewarded ad.
     */
    private void setAdMob(Context context) {

        onShow();

        // A null banner id means no banner is shown.
        if (null != mInform.getAd().getBanner()) {

            if (adView == null) {
                adView = new AdView(context);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(mInform.getAd().getBanner());
                adView.loadAd(adRequest);
                layoutAdView.addView(adView);


            }

        }

        if (null != mInform.getAd().getInterstetial()) {
            mInterstitialAd = new InterstitialAd(Bonus.this);
            mInterstitialAd.setAdUnitId(mInform.getAd().getInterstetial());
            mInterstitialAd.loadAd(adRequest);
        }

        if (mInform.getAd().getReward() != null) {
            // This activity is the listener, so the reward callbacks below decide when the
            // download starts.
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            mRewardedVideoAd.loadAd(mInform.getAd().getReward(), adRequest);
        }


    }

    /**
     * Shows the interstitial and starts loading the next one with the same request; does nothing
     * when the config had no interstitial.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
            mInterstitialAd.loadAd(adRequest);
        }
    }


    /**
     * Builds adRequest from the user's consent status before setAdMob. Outside the EEA a plain
     * request is used. Inside the EEA, or when the location is unknown, NON_PERSONALIZED adds
     * npa=1, PERSONALIZED gets a plain request, and any other status opens the consent form. A
     * failed status request also opens the form.
     */
    private void checkConsent(final Context context) {
        // With no ad section there is no consent to ask for: the content shows without ads.
        if (mInform.getAd() == null) {
            onShow();
            return;
        }

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        // The config's single publisher id is what the status request is made for.
        String[] publisherIds = {mInform.getAd().getPubid()};

        // Marks the user as not under the age of consent before the update is requested.
        ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // Stores the received status so later reads from the consent SDK return it.
                ConsentInformation.getInstance(context).setConsentStatus(consentStatus);

                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {

                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {

                        if (mInform.getAd() != null) {
                            Bundle extras = new Bundle();
                            // npa=1 is the AdMob network extra that asks for non-personalized ads.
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
                        // Status still unknown inside the EEA, so ask the user. The form's close
                        // handler calls checkConsent again to re-read the answer.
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

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

                // Even when the status cannot be fetched, the user is asked, and closing the form
                // runs the whole check again.
                showConsentForm(context);

            }

        });
    }

    /**
     * Builds the consent form with personalized and non-personalized options and the config's
     * privacy URL, then loads it; onConsentFormLoaded shows it. Closing it re-runs checkConsent,
     * and a form error falls back to a plain ad request so ads still load.
     */
    private void showConsentForm(final Context context) {
        URL privacyUrl = null;
        try {

            privacyUrl = new URL(mInform.getHttp().getPolicyurl());

        } catch (MalformedURLException e) {

            e.printStackTrace();
        }

        form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The status passed here is not used; checkConsent fetches and stores it
                        // again.
                        checkConsent(context);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {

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

        // Loading is asynchronous; nothing is shown until the loaded callback fires.
        form.load();
    }

    /**
     * Downloads url to a temp file behind a horizontal progress dialog, then extracts it into the
     * external storage folder named by the config and shows the bonus dialog. The annotation
     * silences the lint warning about this inner AsyncTask holding the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadFile(final String url) {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.styleProgressDialog);
        AsyncTask<String, Integer, File> downloadTask = new AsyncTask<String, Integer, File>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after it,
            // so a failure set there is seen on the main thread.
            private Exception m_error = null;

            @Override
            protected void onPreExecute() {
                // Not cancelable; unzip dismisses it after extraction, and a failed download or
                // extraction dismisses it too.
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            }

            @Override
            protected File doInBackground(String... params) {
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // The temp file is created in the default temp directory with a generated name
                    // that starts with temp and ends with download.
                    File temp = File.createTempFile("temp", "download");
                    try (FileOutputStream fos = new FileOutputStream(temp);
                         InputStream is = connection.getInputStream()) {
                        int fileSize = connection.getContentLength();
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = is.read(data)) > 0) {
                            fos.write(data, 0, count);
                            total += count;
                            // Reports the running byte total and the declared size;
                            // onProgressUpdate receives them as values[0] and values[1].
                            publishProgress((int) total, fileSize);
                        }
                    } catch (IOException e) {
                        // A download that breaks off leaves no temp file behind.
                        temp.delete();
                        throw e;
                    }
                    // Returned only after try-with-resources has closed both streams, so the file
                    // is complete on disk.
                    return temp;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    m_error = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    m_error = e;
                }
                // Reached only after a caught exception, with m_error already set.
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Converts to percent of the 100 max; for example 512 of 2048 bytes gives 0.25 *
                // 100 = 25. With no length from the server (-1) the bar is indeterminate instead.
                progressDialog.setIndeterminate(values[1] < 0);
                progressDialog.setProgress((int) ((((float) values[0]) / values[1]) * 100f));
            }

            @Override
            protected void onPostExecute(final File temp) {

                // m_error was set in the background thread; on error, nothing is unzipped and the
                // progress dialog is closed.
                if (m_error != null) {
                    m_error.printStackTrace();
                    progressDialog.dismiss();
                    return;
                }
                // Unzipping runs off the main thread; unzip shows the bonus dialog back on it.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mInform != null) {
                                // The destination is the external storage root with the config's
                                // unzipurl appended as plain text, so unzipurl needs a leading
                                // separator to land inside that root. With a null mInform nothing
                                // is extracted.
                                unzip(temp, new File(Environment.getExternalStorageDirectory() + mInform.getHttp().getUnzipurl()));
                            }
                            // call local routine to unzip downloaded file

                        } catch (IOException e) {
                            e.printStackTrace();
                            // Dialog.dismiss may be called from any thread.
                            progressDialog.dismiss();
                        }
                        // The temp file is removed after an extraction that either returns or
                        // throws IOException.
                        temp.delete();
                    }
                });
            }

            // Extracts every entry under directory, skipping entries that resolve outside it.
            // Throws FileNotFoundException if a needed folder cannot be created. The progress
            // dialog is dismissed and the bonus dialog shown, on the main thread, only after all
            // entries are written.
            void unzip(File zipfile, File directory) throws IOException {
                ZipInputStream zfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
                try {
                    ZipEntry ze = null;
                    byte[] buffer = new byte[8192];
                    // The trailing separator makes the prefix check exact: with target /a/b, an
                    // entry resolving to /a/bc/x fails it, while /a/b/x passes. getCanonicalPath
                    // resolves any .. segments in entry names first.
                    String targetPath = directory.getCanonicalPath() + File.separator;
                    while ((ze = zfile.getNextEntry()) != null) {
                        File file = new File(directory, ze.getName());
                        // skip entries that would be written outside the target directory
                        if (!file.getCanonicalPath().startsWith(targetPath))
                            continue;
                        // A directory entry needs its own folder, and a file entry needs its
                        // parent, which the archive may not list as an entry of its own.
                        File dir = ze.isDirectory() ? file : file.getParentFile();
                        if (!dir.isDirectory() && !dir.mkdirs())
                            throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                        if (ze.isDirectory())
                            continue;
                        FileOutputStream fout = new FileOutputStream(file);
                        try {
                            int size = 0;
                            // read returns -1 at the end of the current entry, not of the archive,
                            // so each file receives only its own bytes.
                            while ((size = zfile.read(buffer)) != -1) {
                                fout.write(buffer, 0, size);
                            }
                        } finally {
                            fout.close();
                        }
                    }
                    progressDialog.dismiss();
                    // The loop runs on a pool thread, so the bonus dialog is built and shown
                    // through the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Dialog dialogBonus = new Dialog(Bonus.this);
                            dialogBonus.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogBonus.setContentView(R.layout.dialog_bonus);
                            Button rateButton = dialogBonus.findViewById(R.id.buttonRate);

                            // The bonus dialog's rate button opens the same rate dialog as the
                            // main screen and closes the bonus dialog.
                            rateButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    switch (view.getId()) {
                                        case R.id.buttonRate:

                                            final Dialog dialog = new Dialog(Bonus.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.dialog_rate);
                                            final Button buttonYes = dialog.findViewById(R.id.buttonRateYes);
                                            final Button buttonNot = dialog.findViewById(R.id.buttonRateNot);
                                            View.OnClickListener rateClick = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent;
                                                    Uri uri;
                                                    switch (view.getId()) {
                                                        case R.id.buttonRateYes:
                                                            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                                            intent = new Intent(Intent.ACTION_VIEW, uri);

                                                            startActivity(Intent.createChooser(intent, "Google Play"));
                                                            dialog.dismiss();
                                                            break;
                                                        case R.id.buttonRateNot:
                                                            intent = new Intent(Intent.ACTION_SENDTO);
                                                            intent.setData(Uri.parse("mailto:" + Uri.encode(mInform.getDev().getEmail()) + "?subject=" + Uri.encode("Suggestions for improvement")));
                                                            startActivity(Intent.createChooser(intent, "Send Email"));
                                                            dialog.dismiss();
                                                            break;
                                                    }
                                                }
                                            };
                                            buttonYes.setOnClickListener(rateClick);
                                            buttonNot.setOnClickListener(rateClick);
                                            dialog.show();

                                            dialogBonus.dismiss();

                                            break;
                                    }
                                }
                            });
                            dialogBonus.show();
                        }
                    });
                } finally {
                    zfile.close();
                }
            }
        };

        // The url becomes params[0] in doInBackground.
        downloadTask.execute(url);
    }

    /**
     * Granting the reward starts the bonus download from the config's URL.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        downloadFile(mInform.getHttp().getBonuxzipurl());
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Preloads the next rewarded ad so a later Get tap can show it at once.
        mRewardedVideoAd.loadAd(mInform.getAd().getReward(), adRequest);
    }

    /**
     * Retries the load. If a Get tap is waiting and an interstitial exists, shows the interstitial
     * instead, starts the download without a reward, reloads the interstitial, and clears
     * showReward so a later failure does not repeat it.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        mRewardedVideoAd.loadAd(mInform.getAd().getReward(), adRequest);
        if (showReward && mInterstitialAd != null) {
            mInterstitialAd.show();
            downloadFile(mInform.getHttp().getBonuxzipurl());
            mInterstitialAd.loadAd(adRequest);
            showReward = false;
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Serves a Get tap that came before the ad was ready; isLoaded is checked again just
        // before show.
        if (showReward && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
            showReward = false;
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the interstitial is shown as the screen is
        // left.
        super.onBackPressed();
        showInterstitial();
    }

    @Override
    public void onRewardedVideoCompleted() {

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
