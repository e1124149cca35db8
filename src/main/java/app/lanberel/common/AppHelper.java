package app.lanberel.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The app's shared settings, caches and helpers. Every member is static, so both
 * AppHelper.x and AppHelper.getInstance().x reach the same value.
 */
public final class AppHelper {
    public static final AppHelper INSTANCE = new AppHelper();

    public static final String prefsName = "lanberel_prefs";
    public static final String languagePrefKey = "language";
    public static final String uuidPrefKey = "uuid";
    public static final String retryUrlPrefKey = "retryUrl";
    public static final String mapImagePrefKey = "mapImage";
    public static final String mapUrlPrefKey = "mapUrl";
    public static final String mapUrl2PrefKey = "mapUrl2";
    public static final String mapNamePrefKey = "mapName";
    public static final String brokerInfoUpdateTimePrefKey = "brokerInfoUpdateTime";
    public static final String idleTimeoutPrefKey = "idleTimeout";
    public static final String webTimeoutPrefKey = "webTimeout";
    public static final String fingerPinPrefKey = "fingerPin";

    /** Broker image, info URL, second info URL and name, each keyed by registration id. */
    public static Map<String, String> brokerImageCache = new HashMap<>();
    public static Map<String, String> brokerInfoUrlCache = new HashMap<>();
    public static Map<String, String> brokerInfoUrl2Cache = new HashMap<>();
    public static Map<String, String> brokerNameCache = new HashMap<>();
    /** BIC to the registration site's base URL. */
    public static Map<String, String> siteBaseUrlCache = new HashMap<>();

    /** Registration base URLs: UAT and PROD; settings, so runs can point them elsewhere. */
    public static String registrationUatUrl = System.getProperty("registrationUatUrl",
            "https://uat.ccint.vendor.example/mts.web/Web2/front/ST/");
    public static String registrationProdUrl = System.getProperty("registrationProdUrl",
            "https://ccint.vendor.example/mts.web/Web2/front/ST/");
    /** 0 UAT, 1 PROD. */
    public static int regionIndex = 1;
    /** This app's site code. */
    public static String appSiteCode = "CCINT";
    /** Site codes whose builds hide the web-timeout setting. */
    public static String[] bankCodes = {"UOB", "UOBO"};
    public static String primaryDomain = "";
    /** Site-mapping service, followed by the BIC; a setting, so runs can point it elsewhere. */
    public static String siteMappingUrl = System.getProperty("siteMappingUrl",
            "https://bic.vendor.example/st/Web/siteMapping?action=getSiteMapping&site=");
    public static String[] trustedHosts = {"bic.vendor.example"};
    /** The last BIC asked for. */
    public static String lastBic = "";
    public static String retryDownloadUrl = "";
    public static String versionText = "";
    public static int webTimeoutMillis = 30000;
    public static ZXingScannerView scannerView;
    public static String embeddedHelpUrlEn = "https://docs.example/st_doc/embedded/help.html?lang=eng&webViewMode=Y";
    public static String embeddedHelpUrlBig5 = "https://docs.example/st_doc/embedded/help.html?lang=big5&webViewMode=Y";
    public static String embeddedHelpUrlGb = "https://docs.example/st_doc/embedded/help.html?lang=gb&webViewMode=Y";
    /** Web timeout choices in seconds. */
    public static int[] webTimeoutChoices = {30, 60, 90};
    /** Idle timeout choices in minutes. */
    public static int[] idleTimeoutChoices = {1, 2, 3, 5, 10, 15, 20, 30};
    public static boolean featureFlagA = false;
    public static boolean featureFlagB = false;
    public static boolean registrationPending = false;
    public static boolean isRefreshing = false;

    /** Key of the site-mapping and QR cipher, shared with the servers. */
    public static final String blowfishKey = "LanberelSiteMap1";
    /** Keys of the token's two AES stages. */
    public static String cipherSeedF = "LanberelTokenSeedF0123456";
    public static String cipherSeedH = "LanberelTokenSeedH";

    public static ProgressDialog loading;

    static {
        // This app's own site keeps its page when the site mapping cannot be reached.
        siteBaseUrlCache.put(appSiteCode, regionIndex == 0 ? registrationUatUrl : registrationProdUrl);
    }

    public static AppHelper getInstance() {
        return INSTANCE;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static int getIntPref(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static String getStringPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void savePreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void savePreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static Map<String, String> loadMap(Context context, String key) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(prefs(context).getString(key, "{}"));
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                map.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static void saveMap(Context context, String key, Map<String, String> map) {
        savePreference(context, key, new JSONObject(map).toString());
    }

    /** Makes and stores the device UUID the first time. */
    public static void setUUID(Context context) {
        if (isNullOrEmpty(getStringPref(context, uuidPrefKey))) {
            savePreference(context, uuidPrefKey, UUID.randomUUID().toString());
        }
    }

    /** Blowfish (ECB, PKCS5) of Base64 text, as the site-mapping service and the QR codes send it. */
    public static String decryptBlowfish(String text) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(blowfishKey.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** True when the URL answers 200; an unreachable host, or any other answer, throws, so that the callers fall back. */
    public static boolean isUrlReachable(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(url + " answered " + con.getResponseCode());
            return true;
        } finally {
            con.disconnect();
        }
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void showLoading(Context context) {
        hideLoading(context);
        loading = ProgressDialog.show(context, null, context.getString(hk.com.lanberel.ccint.token1.R.string.loading), true);
    }

    public static void hideLoading(Context context) {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /** Idle timeout in milliseconds (10 minutes unless set). */
    public static long getIdleTimeout(Context context) {
        return prefs(context).getLong(idleTimeoutPrefKey, 10 * 60000L);
    }

    /** Web timeout in milliseconds. */
    public static int getWebTimeout(Context context) {
        return prefs(context).getInt(webTimeoutPrefKey, webTimeoutMillis);
    }

    public static boolean isFingerPinEnabled(Context context) {
        return prefs(context).getBoolean(fingerPinPrefKey, false);
    }
}
