/*
 * Hosts a barcode scanner and handles each scanned registration code. handleResult accepts only
 * text containing "SoftwareTokenAction", reads its key and isGtsLiteUser query parameters,
 * decrypts the key through AppHelper and splits the result into named values kept in this view's
 * fields. It then checks the expiry time and either reports an expired code or opens an
 * OtpInputDialog holding the expected otp. initView, run by both constructors, hands the scanner
 * to AppHelper and registers a broadcast receiver that onDetachedFromWindow removes;
 * showMessageDialog reports failures.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.auth.ui.DialogButtonListener;
import app.auth.ui.ViewActionReceiver;

import app.lanberel.common.AppHelper;

import com.google.zxing.Result;

import dialog.OtpInputDialog;

import hk.com.lanberel.ccint.token1.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import util.ApiCompat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class LanberelQRScannerView extends FrameLayout implements ZXingScannerView.ResultHandler{

    public LanberelQRScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LanberelQRScannerView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Fields set by handleResult; each keeps its previous value until a scan gets far enough to
     * assign it.
     */
    public String authority = "", path = "", scheme = "";
    public String gtsLiteUser = "";
    /**
     * otp, site, cacc, expiryDate and maskedCacc become null when the decrypted text lacks that
     * name, because HashMap.get returns null for a missing key.
     */
    public String otp = "", site = "", cacc = "", expiryDate = "", maskedCacc = "";
    public String issuer = "", secret = "", label = "", algorithm = "", digits = "";
    /** The view's broadcast receiver. */
    public ViewActionReceiver receiver;

    @Override
    public final void handleResult(Result rawResult) {
        Log.e("Handler", rawResult.getText()); // Prints scan results
        Log.e("Handler", rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode,pdf417 etc.)

        //QR Code Handling
        Uri uri = Uri.parse(rawResult.getText());
        String uriString = uri.toString();
        // This is a plain substring test on the whole URI text, so the marker may appear anywhere,
        // not only in the path.
        if(!uriString.contains("SoftwareTokenAction")){
            showMessageDialog(1, getResources().getString(R.string.error_qrcode_wrong));
        }else {
            authority = uri.getAuthority();
            path = uri.getPath();
            scheme = uri.getScheme();
            String encryptedKey = "";

            Set<String> paraNames = uri.getQueryParameterNames();
            // Only the key and isGtsLiteUser parameters are read and others are ignored;
            // getQueryParameter returns the first value when a name repeats.
            for (String p : paraNames) {
                String value = uri.getQueryParameter(p);
                if (p.equals("key")) {
                    encryptedKey = value;
                } else if (p.equals("isGtsLiteUser")) {
                    gtsLiteUser = value;
                }
            }

            // With no key parameter, or an empty one, the scan ends here and no dialog is shown.
            if(!AppHelper.getInstance().isNullOrEmpty(encryptedKey)){
                //Decode Key
                String decryptedKey = AppHelper.getInstance().decryptBlowfish(encryptedKey.trim());

                // The decrypted text is a list of name=value pairs joined by "&". For example,
                // "otp=123456&site=X" yields otp "123456" and site "X". A pair without an "=" is
                // skipped, and "name=" gives an empty value.
                String[] dKeys = decryptedKey.trim().split("&");
                HashMap<String, String> dictHeader = new HashMap<>();
                for (int i = 0; i < dKeys.length; i++) {
                    if (dKeys[i].contains("=")) {
                        // The limit -1 keeps a trailing empty value, so "name=" still yields two
                        // parts; only the part after the first = is kept, so "a=b=c" stores b for
                        // a. A repeated name keeps its last value.
                        String[] keyValue = dKeys[i].split("=", -1);
                        dictHeader.put(keyValue[0], keyValue[1]);
                    }
                }
                otp = dictHeader.get("otp");
                site = dictHeader.get("site");
                cacc = dictHeader.get("cacc");
                expiryDate = dictHeader.get("expiry_date");
                maskedCacc = dictHeader.get("masked_cacc");
                // expiry_date must be 17 digits: year (4), month, day, hour, minute and second (2
                // each), then milliseconds (3). It is read in the device's default time zone. A
                // missing or malformed one shows the wrong-code dialog.
                DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                try {
                    // A null expiry is parsed as the empty string, which throws ParseException and
                    // leads to the wrong-code dialog.
                    Date date = sdf.parse(expiryDate == null ? "" : expiryDate);
                    Date nowDate = new Date();
                    // after is strict, so a code whose expiry equals the current millisecond still
                    // counts as valid.
                    if(nowDate.after(date)){
                        // QR code has expired
                        showMessageDialog(1, getResources().getString(R.string.error_qrcode_expire));
                    } else {
                        // still valid, ask for the OTP
                        Activity activity = (Activity) getContext();
                        String message = getResources().getString(R.string.message_input_otp);
                        // The activity handed to the dialog comes from casting getContext, which
                        // assumes the view's context is the Activity itself; the expected otp is
                        // passed as value with mode 1.
                        OtpInputDialog otpInputDialog = new OtpInputDialog(activity);
                        otpInputDialog.activity = activity;
                        otpInputDialog.message = message;
                        otpInputDialog.mode = 1;
                        otpInputDialog.value = otp;
                        otpInputDialog.show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    showMessageDialog(1, getResources().getString(R.string.error_qrcode_wrong));
                }
            }
        }
    }

    /**
     * Inflates the layout and exposes the scanner through AppHelper.scannerView. It also registers
     * a receiver for "scanQRcode" and "scanQRcode_OTPCorrect", which is unregistered when the view
     * leaves its window.
     */
    public final void initView() {
        View.inflate(getContext(), R.layout.lanberel_view_qrscanner, this);

        AppHelper.scannerView = findViewById(R.id.zxingScannerView);

        receiver = new ViewActionReceiver(5, LanberelQRScannerView.this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("scanQRcode");
        intentFilter.addAction("scanQRcode_OTPCorrect");
        // From API level 26 registration goes through ApiCompat.registerReceiver; older levels
        // call Context.registerReceiver directly.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.registerReceiver(getContext(), receiver, intentFilter);
        }else{
            getContext().registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This pairs with the registration in initView, which both constructors run, so receiver
        // is set by the time the view is detached.
        getContext().unregisterReceiver(receiver);
    }

    public final void showMessageDialog(int type, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());  //AlertDialog
        builder.setMessage(message);
        // Type 0 gets the success title and 1 the failure title; any other type shows the dialog
        // without a title. The listener receives the same type, with 0 as its last argument.
        if(type == 0){
            builder.setTitle(getResources().getString(R.string.message_register_success));
        }else if(type == 1){
            builder.setTitle(getResources().getString(R.string.message_register_fail));
        }
        DialogButtonListener listener = new DialogButtonListener(this, type, 0);
        builder.setPositiveButton(R.string.alert_ok_title, listener);
        builder.show();
    }
}
