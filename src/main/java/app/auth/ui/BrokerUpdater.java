/*
 * Runs on its own thread and refreshes cached broker images and names from each broker's info URL,
 * skipping all work when the stored update date already equals today's. For every entry in
 * brokerInfoUrlCache it builds a request URL: when primaryDomain is null or empty it adds a mode
 * from regionIndex and the siteID/accID of matching accounts, and falls back to
 * brokerInfoUrl2Cache if the reachability check throws. Each 200 JSON response updates
 * brokerImageCache and brokerNameCache under the broker key, persists both maps and records today
 * as the update date. The context field must be set before start, because run reads the stored
 * date through it.
 */
package app.auth.ui;

import android.content.Context;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.lanberel.common.AppHelper;
import globals.AppGlobals;

/**
 * Refreshes the cached broker images and names, at most once per day.
 */
public final class BrokerUpdater extends Thread {

    /**
     * Used only to load the stored update date; the saves go through AppGlobals.getContext()
     * instead.
     */
    public Context context;

    @Override
    public void run() {
        // The pattern gives a zero-padded year-month-day string, so two runs on the same calendar
        // day produce equal strings and the early return below fires.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String today = formatter.format(new Date());

        Map<String, String> tempMap = AppHelper.getInstance().loadMap(context, AppHelper.brokerInfoUpdateTimePrefKey);
        String updateTime = tempMap.get("updateTime");
        if (today.equals(updateTime)) {
            return;
        }

        // Each key names a broker; the same key indexes the fallback URL cache, the account's
        // fourth field and both result caches.
        for (Map.Entry<String, String> entry : AppHelper.brokerInfoUrlCache.entrySet()) {
            String url = entry.getValue();
            String key = entry.getKey();

            // With a primary domain set, the cached URL is requested unchanged and no reachability
            // check or fallback happens.
            if (AppHelper.getInstance().isNullOrEmpty(AppHelper.primaryDomain)) {
                try {
                    // Region 0 rewrites the hosts and adds mode=UAT, region 1 adds mode=PROD; any
                    // other index leaves the URL without a mode.
                    switch (AppHelper.regionIndex) {
                        case 0:
                            url = url.replace("node1.broker.example", "uat-node.broker.example");
                            url = url.replace("node2.broker.example", "uat-node.broker.examplE");
                            url += "&mode=UAT";
                            break;
                        case 1:
                            url += "&mode=PROD";
                            break;
                    }
                    ArrayList<String> arrayOfAccounts = new ArrayList();
                    AppGlobals.getAccountDb().loadAccounts(arrayOfAccounts);
                    // For example, the account "A1&&S9&&x&&R2" with key "R2" appends
                    // "&siteID=S9&accID=A1".
                    for (String account : arrayOfAccounts) {
                        // An account without the four "&&"-separated fields (one added by typed
                        // key) belongs to no broker. Every matching account appends its own siteID
                        // and accID.
                        String[] fields = account.split("&&");
                        if (fields.length < 4) continue;
                        String accountId = fields[0];
                        String siteId = fields[1];
                        String rmsId = fields[3];
                        if (key.equals(rmsId)) {
                            url += "&siteID=" + siteId + "&accID=" + accountId;
                        }
                    }
                    // The check throws when the primary does not answer 200, which switches to the fallback.
                    AppHelper.getInstance().isUrlReachable(url);
                } catch (IOException e) {
                    // Primary URL unreachable: fall back to the cached domain URL for this broker
                    for (Map.Entry<String, String> me : AppHelper.brokerInfoUrl2Cache.entrySet()) {
                        String domainKey = me.getKey();
                        String domainValue = me.getValue();
                        if (domainKey.equals(key)) {
                            switch (AppHelper.regionIndex) {
                                case 0:
                                    domainValue += "&mode=UAT";
                                    break;
                                case 1:
                                    domainValue += "&mode=PROD";
                                    break;
                            }
                            // The account list is reloaded here, so the fallback URL gets the same
                            // account parameters as the primary would have.
                            ArrayList<String> arrayOfAccounts = new ArrayList();
                            AppGlobals.getAccountDb().loadAccounts(arrayOfAccounts);
                            for (String account : arrayOfAccounts) {
                                String[] fields = account.split("&&");
                                if (fields.length < 4) continue;
                                String accountId = fields[0];
                                String siteId = fields[1];
                                String rmsId = fields[3];
                                if (key.equals(rmsId)) {
                                    domainValue += "&siteID=" + siteId + "&accID=" + accountId;
                                }
                            }
                            url = domainValue;
                        }
                    }
                }
            }
            // An empty URL skips the request and this broker's caches stay as they were.
            if (!AppHelper.getInstance().isNullOrEmpty(url)) {
                HttpURLConnection con = null;
                try {
                    URL requestedUrl = new URL(url);
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    con = (HttpURLConnection) requestedUrl.openConnection();
                    con.setReadTimeout(5000);
                    con.setConnectTimeout(5000);
                    // Redirects are not followed, so a 3xx reply fails the 200 check and is
                    // ignored like any other error code.
                    con.setInstanceFollowRedirects(false);
                    int responseCode = con.getResponseCode();
                    if (responseCode == 200) {
                        // Lines are joined without separators, which JSON parsing tolerates.
                        InputStream is = con.getInputStream();

                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                        }
                        rd.close();
                        is.close();
                        String jsonResponse = response.toString();
                        try {
                            // The loading indicator is hidden before parsing, so it is hidden even
                            // when the JSON is missing a field.
                            AppHelper.getInstance().hideLoading(AppGlobals.getContext());
                            JSONObject obj = new JSONObject(jsonResponse);
                            // getString throws JSONException if either field is absent, and then
                            // neither cache is changed for this broker.
                            String image = obj.getString("broker_image");
                            String name = obj.getString("broker_name");

                            AppHelper.brokerImageCache.put(key, image);
                            AppHelper.brokerNameCache.put(key, name);

                            // The whole maps are saved after each broker, so the results of
                            // earlier brokers are persisted even if a later request fails.
                            AppHelper.getInstance().saveMap(AppGlobals.getContext(), AppHelper.mapImagePrefKey, AppHelper.brokerImageCache);

                            AppHelper.getInstance().saveMap(AppGlobals.getContext(), AppHelper.mapNamePrefKey, AppHelper.brokerNameCache);

                            // The date is written after any single success, so one reachable
                            // broker marks the whole day done; if every broker fails, the next run
                            // tries again.
                            tempMap = new HashMap<>();
                            tempMap.put("updateTime", today);
                            AppHelper.getInstance().saveMap(AppGlobals.getContext(), AppHelper.brokerInfoUpdateTimePrefKey, tempMap);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                } catch (MalformedURLException e) {
                    // Errors are only printed, and the loop goes on to the next broker.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including non-200 replies and read errors, so each
                    // connection is released before the next broker.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }
    }
}
