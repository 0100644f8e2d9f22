/*
 * Drives a single screen that loads app data, resolves ad consent, then reveals its content and
 * offers sharing, rating, a bonus screen and a map download. onCreate asks Datas for the Inform
 * record and loads its main image. Either way it calls checkConsent, which picks an AdRequest,
 * sometimes after showing a consent form, and hands off to setAdMob, which reveals the views
 * through onShow and creates the ads. The install button sends the zip URL to downloadFile. That
 * method streams the file to a temp file with a progress dialog, unpacks it on a pool thread into
 * external storage, and then shows a follow-up dialog on the main thread. mInform and adRequest
 * are shared state that later steps read, so they must be set first.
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

/**
 * The views start hidden behind a spinner until onShow runs, which happens only once consent
 * handling has chosen how to request ads.
 */
public class Install extends AppCompatActivity {

    /**
     * Bound by ButterKnife.bind in onCreate through Install_ViewBinding.
     */
    @BindView(R.id.text)
    TextView text;
    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.layoutAdView)
    LinearLayout layoutAdView;
    @BindView(R.id.aviProgress)
    AVLoadingIndicatorView aviProgress;
    /**
     * Holds the four buttons in this order; onShow makes each one visible.
     */
    @BindViews({R.id.buttonShare, R.id.buttonInstall, R.id.buttonRate, R.id.buttonGetBonus})
    List<Button> buttonList;

    /**
     * Stays null until checkConsent or the consent form error path builds it. setAdMob and
     * showInterstitial then reuse it for the banner and for every interstitial load.
     */
    private AdRequest adRequest;
    /**
     * Created at most once, because setAdMob can run again after the consent form closes and
     * consent is checked again.
     */
    private AdView adView;
    /**
     * Kept as a field so its own listener can call show once loading finishes.
     */
    private ConsentForm form;
    /**
     * Stays null when the data has no interstitial unit id, and showInterstitial then does
     * nothing.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Null until the Datas callback fires; install and the rate dialog's email path read it.
     */
    private Datas.Inform mInform;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.install);

        // Runs after setContentView so the bound ids already exist in the view tree.
        ButterKnife.bind(this);
        // The callback stores the loaded record before anything reads it, then starts the image
        // load that leads into consent handling.
        new Datas(this).getJson(new Datas.Callback() {
            @Override
            public void onComplete(final Datas.Inform inform, final Context context) {
                mInform = inform;
                // checkConsent runs whether the image loads or not, so the content is revealed
                // either way.
                Picasso.with(Install.this).load(mInform.getApp().getImgmain()).into(image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        checkConsent(Install.this);
                    }

                    @Override
                    public void onError() {
                        checkConsent(Install.this);
                    }
                });
            }
        });


    }

    @OnClick({R.id.buttonShare, R.id.buttonInstall, R.id.buttonRate, R.id.buttonGetBonus})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // The share text is the app name followed by the store link built from this package
            // name.
            case R.id.buttonShare:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                String shareBody = getResources().getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + getPackageName();

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.buttonShare)));

                break;
            case R.id.buttonInstall:
                // The URL comes from the loaded data. Download, unpacking and the follow-up dialog
                // all run from downloadFile.
                downloadFile(mInform.getHttp().getZipurl());

                break;
            case R.id.buttonRate:
                // One listener serves both dialog buttons and switches on the clicked id: yes
                // opens the store page, no composes an email to the developer address.
                final Dialog dialog = new Dialog(Install.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_rate);
                Button buttonYes = dialog.findViewById(R.id.buttonRateYes);
                Button buttonNot = dialog.findViewById(R.id.buttonRateNot);
                View.OnClickListener rateClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.buttonRateYes:
                                Uri myUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                Intent storeIntent = new Intent(Intent.ACTION_VIEW, myUri);
                                startActivity(Intent.createChooser(storeIntent, "Google Play"));
                                dialog.dismiss();
                                break;
                            case R.id.buttonRateNot:
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                // Uri.encode escapes the address and the subject so that spaces or
                                // reserved characters don't break the mailto URI.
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
            case R.id.buttonGetBonus:
                // The bonus screen starts first and the interstitial, if any, is shown over it.
                Intent intent = new Intent(this, Bonus.class);
                startActivity(intent);
                showInterstitial();
                break;
        }
    }

    /**
     * Reveals the image, the text and every button, and hides the spinner. The text also gets
     * scrolling so long descriptions can be read.
     */
    private void onShow() {
        image.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);
        text.setMovementMethod(new ScrollingMovementMethod());
        for (int i = 0; i < buttonList.size(); i++) {
            buttonList.get(i).setVisibility(View.VISIBLE);
        }

        aviProgress.setVisibility(View.GONE);
    }

    /**
     * Calls onShow first, so content appears even when the data carries no banner or interstitial
     * id. Callers check getAd() and set adRequest before calling.
     */
    private void setAdMob(final Context context) {
        onShow();
        if (mInform.getAd().getBanner() != null) {
            // Create ads.
            if (adView == null) {
                // Guarded by the null check above, so repeated setAdMob calls add no second banner
                // to layoutAdView.
                adView = new AdView(context);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(mInform.getAd().getBanner());
                adView.loadAd(adRequest);
                layoutAdView.addView(adView);
            }
        }

        if (mInform.getAd().getInterstetial() != null) {
            // A fresh interstitial replaces any earlier one each time setAdMob runs.
            mInterstitialAd = new InterstitialAd(Install.this);
            mInterstitialAd.setAdUnitId(mInform.getAd().getInterstetial());
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * After showing, it starts loading the next ad at once, so a later back press or bonus click
     * has one ready.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Chooses the ad request from the consent state. Outside the EEA it uses a plain request.
     * Inside it, or when the location is unknown, NON_PERSONALIZED adds the npa extra,
     * PERSONALIZED uses a plain request, and any other status shows the form. A failed update also
     * shows the form.
     */
    private void checkConsent(final Context context) {
        // With no ad section there is no consent to ask for: the content shows without ads.
        if (mInform.getAd() == null) {
            onShow();
            return;
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // A one-element array holding the publisher id taken from the loaded data.
        String[] publisherIds = {mInform.getAd().getPubid()};
        // Set before requesting the update so that the request is not tagged as under the age of
        // consent.
        ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    // Check the user's consent choice
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        if (mInform.getAd() != null) {
                            Bundle extras = new Bundle();
                            // The npa extra set to 1, passed through AdMobAdapter, asks for
                            // non-personalized ads, matching the user's choice.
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
                        // Reached for any status other than the two handled above, such as
                        // UNKNOWN, so the user is asked.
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
                // When the consent status can't be fetched, the form is shown instead.
                showConsentForm(context);
            }
        });
    }

    private void showConsentForm(final Context context) {
        // Stays null if the policy URL in the data is malformed; the builder is still called with
        // it.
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
                        // Consent form loaded successfully.
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // Closing the form runs checkConsent again, which fetches the now-updated
                    // status and builds the matching request.
                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        checkConsent(context);

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        if (mInform.getAd() != null) {
                            // On a form error, ads fall back to a plain request rather than
                            // staying hidden.
                            adRequest = new AdRequest.Builder()
                                    .build();

                            setAdMob(context);
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Loading completes in onConsentFormLoaded, which then shows the form.
        form.load();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity before the interstitial is shown.
        super.onBackPressed();
        showInterstitial();
    }

    @Override
    protected void onDestroy() {
        // The banner is released with its screen.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Downloads the URL into a temp file on the AsyncTask, then unpacks it on the thread pool. The
     * progress dialog is created here so every stage can close it.
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadFile(String urldownload) {
        final ProgressDialog progressDialog = new ProgressDialog(Install.this, R.style.styleProgressDialog);

        new AsyncTask<String, Integer, File>() {
            // Set by doInBackground and read in onPostExecute to skip unpacking after a failure.
            private Exception m_error = null;

            @Override
            protected void onPreExecute() {
                // The dialog cannot be cancelled. It is dismissed inside unzip, after every entry
                // has been written, or when the download or the unpacking fails.
                progressDialog.setCancelable(false);
                // A maximum of 100 matches the percentage that onProgressUpdate computes.
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            }

            @Override
            protected File doInBackground(String... params) {
                URL url;
                try {
                    url = new URL(params[0]);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.connect();

                    // Created in the default temp directory, and deleted once unpacking has been
                    // attempted, or at once when the download breaks off.
                    File cachefile = File.createTempFile("temp", "download");
                    try (FileOutputStream fos = new FileOutputStream(cachefile);
                         InputStream is = connection.getInputStream()) {

                        // Returns -1 when the server sends no length. It is passed along so
                        // onProgressUpdate can switch the bar to indeterminate.
                        int fileSize = connection.getContentLength();
                        int total = 0;

                        byte[] buffer = new byte[1024];
                        int count;
                        // read returns -1 at end of stream, which ends the loop; each chunk is
                        // written before progress is reported.
                        while ((count = is.read(buffer)) > 0) {
                            total += count;
                            fos.write(buffer, 0, count);
                            // Sends the running total and the full size, so the percentage is
                            // computed on the main thread.
                            publishProgress(total, fileSize);

                        }
                    } catch (IOException e) {
                        cachefile.delete();
                        // Rethrown so the outer catch records it in m_error.
                        throw e;
                    }
                    return cachefile;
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
                // The float cast prevents integer division. For example, 512 of 2048 bytes gives
                // 0.25 * 100 = 25. With no Content-Length (-1) the bar is indeterminate instead.
                progressDialog.setIndeterminate(values[1] < 0);
                progressDialog.setProgress((int) (((float) values[0] / values[1] * 100)));
            }

            @Override
            protected void onPostExecute(final File result) {
                // After any download error, nothing is unpacked and the progress dialog closes.
                if (m_error != null) {
                    m_error.printStackTrace();
                    progressDialog.dismiss();
                    return;
                }

                // Unpacking runs off the main thread; unzip shows its dialog back on it.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mInform != null) {
                                // The target directory is the external storage root with the path
                                // string from the data appended. If mInform is null nothing is
                                // unpacked, but the temp file is still deleted.
                                unzip(result, new File(Environment.getExternalStorageDirectory() + mInform.getHttp().getUnzipurl()));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Dialog.dismiss may be called from any thread.
                            progressDialog.dismiss();
                        }
                        // Runs after both success and failure, so the temp file never outlives the
                        // unpacking attempt.
                        result.delete();
                    }
                });
            }

            // Runs off the main thread; the dialog code at the end is posted to the main thread,
            // which it needs.
            void unzip(File zipname, File location) throws IOException {
                ZipInputStream zin = new ZipInputStream(
                        new BufferedInputStream(new FileInputStream(zipname)));
                try {
                    ZipEntry ze = null;
                    // Copy buffer reused for every entry.
                    byte[] buffer = new byte[8192];
                    // The trailing separator stops a sibling from passing the prefix test. For
                    // example, with location /sdcard/maps the prefix is "/sdcard/maps/", so
                    // /sdcard/maps2/a fails while /sdcard/maps/a passes.
                    String locationPath = location.getCanonicalPath() + File.separator;

                    while ((ze = zin.getNextEntry()) != null) {

                        File file = new File(location, ze.getName());
                        // Skip entries that would be written outside the target directory
                        if (!file.getCanonicalPath().startsWith(locationPath)) continue;
                        // For a file entry its parent is created, which covers archives that list
                        // no separate directory entries.
                        File dir = ze.isDirectory() ? file : file.getParentFile();
                        if (!dir.isDirectory() && !dir.mkdirs())
                            throw new FileNotFoundException("Failed to ensure directory: " +
                                    dir.getAbsolutePath());
                        if (ze.isDirectory()) continue;
                        FileOutputStream fout = new FileOutputStream(file);

                        try {
                            int len = 0;
                            // On a ZipInputStream, read returns data only for the current entry
                            // and gives -1 at that entry's end.
                            while ((len = zin.read(buffer)) != -1)
                                fout.write(buffer, 0, len);
                        } finally {
                            fout.close();
                        }
                    }


                    // Reached only after every entry is written; an exception skips it and leaves
                    // the dismiss to the catch in the caller.
                    progressDialog.dismiss();

                    // Dialogs must be built on the main thread, while unzip runs on the pool.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Dialog dialogInstall = new Dialog(Install.this);
                            dialogInstall.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogInstall.setContentView(R.layout.dialog_install);
                            // These ids match the screen's buttons but are looked up inside the
                            // dialog, so they refer to the dialog's own buttons.
                            Button bonusButton = dialogInstall.findViewById(R.id.buttonGetBonus);
                            Button rateButton = dialogInstall.findViewById(R.id.buttonRate);
                            View.OnClickListener installClick = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.buttonGetBonus:
                                            Intent intent = new Intent(Install.this, Bonus.class);
                                            startActivity(intent);
                                            showInterstitial();

                                            // Choosing the bonus closes the install dialog after
                                            // the bonus screen opens.
                                            dialogInstall.dismiss();
                                            break;
                                        case R.id.buttonRate:
                                            // The dismiss calls below close only the rate dialog;
                                            // the install dialog stays open.
                                            final Dialog dialog = new Dialog(Install.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.dialog_rate);
                                            Button buttonYes = dialog.findViewById(R.id.buttonRateYes);
                                            Button buttonNot = dialog.findViewById(R.id.buttonRateNot);
                                            View.OnClickListener rateClick = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    switch (v.getId()) {
                                                        case R.id.buttonRateYes:
                                                            Uri myUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                                            Intent storeIntent = new Intent(Intent.ACTION_VIEW, myUri);
                                                            startActivity(Intent.createChooser(storeIntent, "Google Play"));
                                                            dialog.dismiss();
                                                            break;
                                                        case R.id.buttonRateNot:
                                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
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
                            };

                            bonusButton.setOnClickListener(installClick);
                            rateButton.setOnClickListener(installClick);
                            dialogInstall.show();
                        }
                    });

                } finally {
                    // Closes the zip and the file stream under it even when unpacking throws.
                    zin.close();
                }
            }
        }.execute(urldownload);
    }
}
