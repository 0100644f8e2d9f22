/*
 * Supplies the app's JSON config to a callback, both from a copy cached in internal storage and
 * from the server while the static update flag is still true. getJson starts the download task,
 * then reads and parses the cached file right away and calls back. When the download finishes, a
 * body that parses is written to the cache, which clears update, and the callback runs again with
 * the new data. Gson fills the nested Inform, App, Dev, Http and Ad classes by field name, so
 * their fields must match the JSON keys.
 */
package ru.lanlelin.mcpe.maps;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class Datas {

    /**
     * Static, so the latest constructor sets it for every instance and for the download task.
     */
    private static String fileJson;
    /**
     * Static for the process: once a download has been cached, later getJson calls read only the
     * file.
     */
    private static Boolean update = true;
    private Activity activity;

    Datas(Activity activity) {
        this.activity = activity;
        fileJson = activity.getResources().getString(R.string.json_name);
    }

    public void getJson(Callback callback) {

        if (update) {
            new DownloadInfo(callback).execute();
        }

        // With no cached file yet, openFileInput throws, and the callback comes only from the
        // download.
        try {
            FileInputStream fileInputStream = activity.openFileInput(fileJson);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);

            BufferedReader br = new BufferedReader(inputStreamReader);
            StringBuilder text = new StringBuilder();
            String line;

            // readLine drops line breaks, which JSON does not need between tokens.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();

            Inform inform = new Gson().fromJson(text.toString(), Inform.class);

            callback.onComplete(inform,activity);
        } catch (Exception ignored) {

        }

    }

    /**
     * Overwrites the cache with the raw downloaded body; update is cleared only if the write
     * completes without an exception.
     */
    private void setJson(String json) {
        try {
            FileOutputStream outputStream = activity.openFileOutput(fileJson, Context.MODE_PRIVATE);
            try {
                outputStream.write(json.getBytes());
            } finally {
                outputStream.close();
            }
            update = false;
        } catch (Exception ignored) {

        }
    }

    interface Callback {
        void onComplete (Inform inform, Context context);
    }

    private class DownloadInfo extends AsyncTask<String,String,String>{

        private final Callback callback;

        DownloadInfo(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            BufferedReader reader = null;

            try {
                // Builds the address server/id_app/fileJson from two string resources and the
                // cache file name.
                URL url = new URL(activity.getResources().getString(R.string.server) + "/"
                        + activity.getResources().getString(R.string.id_app) + "/" + fileJson);

                reader = new BufferedReader(new InputStreamReader(url.openStream()));

                StringBuilder buf = new StringBuilder();
                char[] chars = new char[1024];

                for (int n = 0; (n = reader.read(chars)) != -1; ) {
                    buf.append(chars, 0, n);
                }

                return buf.toString();

            } catch (Exception e) {

            } finally {
                try {

                    if (reader != null) reader.close();

                } catch (Exception e) {/*NOP*/}
            }

            // Null on any failure, which onPostExecute treats as no result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // null means the download threw, and a body that does not parse (an error page, say)
            // is no config either; then nothing is cached and no callback runs.
            if(null != result){
                Inform inform;
                try {
                    inform = new Gson().fromJson(result, Inform.class);
                } catch (JsonParseException e) {
                    return;
                }
                setJson(result);
                callback.onComplete(inform, activity);
            }
        }
    }


    /**
     * Top-level config object; any section missing from the JSON stays null, and Bonus checks this
     * for the ad section.
     */
    class Inform{

        private App app;
        private Dev dev;
        private Http http;
        private Ad ad;

        public App getApp() {
            return app;
        }

        public Dev getDev() {
            return dev;
        }

        public Http getHttp() {
            return http;
        }

        public Ad getAd() {
            return ad;
        }

    }

    /**
     * Image URLs; Bonus loads imgbonus into its main image.
     */
    class App{

        private String img1;
        private String img2;
        private String img3;
        private String imgmain;
        private String imgbonus;

        public String getImg2() {
            return img2;
        }

        public String getImg1() {
            return img1;
        }

        public String getImgmain() {
            return imgmain;
        }

        public String getImgbonus() {
            return imgbonus;
        }

        public String getImg3() {
            return img3;
        }
    }


    /**
     * Bonus uses email as the recipient for improvement suggestions.
     */
    class Dev{

        private String email;
        private String metrika;

        public String getEmail() {
            return email;
        }

        public String getMetrika() {
            return metrika;
        }
    }


    /**
     * Bonus downloads bonuxzipurl, appends unzipurl to the external storage root as the extraction
     * folder, and passes policyurl to the consent form.
     */
    class Http{

        private String zipurl;
        private String unzipurl;
        private String bonuxzipurl;
        private String policyurl;

        public String getZipurl() {
            return zipurl;
        }

        public String getUnzipurl() {
            return unzipurl;
        }

        public String getPolicyurl() {
            return policyurl;
        }

        public String getBonuxzipurl() {
            return bonuxzipurl;
        }
    }


    /**
     * Ad unit ids; setAdMob skips any ad type whose id is null, and pubid goes into the consent
     * status request.
     */
    class Ad{

        private String pubid;
        private String banner;
        private String interstetial;
        private String reward;

        public String getReward() {
            return reward;
        }

        public String getInterstetial() {
            return interstetial;
        }

        public String getBanner() {
            return banner;
        }

        public String getPubid() {
            return pubid;
        }

    }

}
