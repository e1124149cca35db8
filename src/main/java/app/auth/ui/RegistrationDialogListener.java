/*
 * Dialog button handler for LanberelRegistrationView whose action is fixed by mode. Mode 0 turns
 * the view's encrypted token into an otpauth TOTP URI. It decrypts the seed and bio account with a
 * shared key, splits the seed into prefix and cipher text, and decrypts that with a key built from
 * the prefix, the client account and a second shared value. It then stores broker details, opens
 * the URI through AddAccountActivity and hides loading. Modes 1 and 3 load the registration page
 * for the current region, and mode 3 also clears the retry URL. Mode -1 clicks the QR scanner
 * action when siteMappingUrl is set.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.lanberel.common.AppHelper;
import util.TextBuilder;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.ccint.token1.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RegistrationDialogListener implements DialogInterface.OnClickListener {
    public final LanberelRegistrationView view;
    public final int mode;
    public final boolean broadcastEnabled;

    public RegistrationDialogListener(LanberelRegistrationView view, int mode, Context context) {
        this.view = view;
        this.mode = mode;
        this.broadcastEnabled = false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Stays empty unless mode 0 decrypts both layers; an empty value triggers the download
        // error below.
        String plainSecret = "";
        if (mode == 0) {
            // The retry URL preference is cleared before any decryption, so it is cleared even
            // when the token is refused.
            AppHelper.getInstance().savePreference(view.getContext(), AppHelper.retryUrlPrefKey, "");
            String swToken = view.swToken;
            // Both values start empty. If either decryption throws, the exception is printed and
            // the value stays empty; a token that gives no secret is then refused below.
            String seed = "";
            String bioAccount = "";
            // Decrypt the token seed and the bio account with the shared key
            try {
                String key = AppHelper.cipherSeedF;
                seed = AesCipher.decrypt(swToken, key);
                // Both decryptions share one try block, so if the seed fails, the bio account is
                // not attempted and stays empty.
                bioAccount = AesCipher.decrypt(view.bioAccount, key);
            }
            catch (InvalidKeyException invalidKeyException) {
                invalidKeyException.printStackTrace();
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                noSuchAlgorithmException.printStackTrace();
            }
            catch (NoSuchPaddingException noSuchPaddingException) {
                noSuchPaddingException.printStackTrace();
            }
            catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
                invalidAlgorithmParameterException.printStackTrace();
            }
            catch (IllegalBlockSizeException illegalBlockSizeException) {
                illegalBlockSizeException.printStackTrace();
            }
            catch (BadPaddingException badPaddingException) {
                badPaddingException.printStackTrace();
            }
            catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            }
            // The decrypted seed must be exactly "prefix,cipherText". With no comma or with extra
            // commas, the second step is skipped and plainSecret stays empty.
            String[] parts = seed.split(",");
            if (parts.length == 2) {
                String prefix = parts[0];
                String cipherText = parts[1];
                // The second key is the prefix, the client account and cipherSeedH joined by
                // single spaces; for prefix P and account A1 it is "P A1 " followed by
                // cipherSeedH.
                String key = TextBuilder.concat(prefix, " ").append(view.clientAccount).append(" ").append(AppHelper.cipherSeedH).toString();
                try {
                    plainSecret = AesCipher.decrypt(cipherText, key);
                }
                catch (InvalidKeyException invalidKeyException) {
                    invalidKeyException.printStackTrace();
                }
                catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                    noSuchAlgorithmException.printStackTrace();
                }
                catch (NoSuchPaddingException noSuchPaddingException) {
                    noSuchPaddingException.printStackTrace();
                }
                catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
                    invalidAlgorithmParameterException.printStackTrace();
                }
                catch (IllegalBlockSizeException illegalBlockSizeException) {
                    illegalBlockSizeException.printStackTrace();
                }
                catch (BadPaddingException badPaddingException) {
                    badPaddingException.printStackTrace();
                }
                catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }
            }
            // Only the inner secret is checked; an empty bioAccount still passes and is encoded.
            // On refusal, alert mode 1 is shown and nothing is stored or opened.
            if (plainSecret.isEmpty()) {
                view.showAlert(1, view.getContext(), view.getResources().getString(R.string.error_reg_download_token));
                return;
            }
            // Both values are Base32 of their UTF-8 bytes, and the otpauth secret parameter takes
            // Base32.
            view.setDecrypted_bio_account_base32(Base32Codec.encode(bioAccount.getBytes(Charset.forName("UTF-8"))));
            String secret = Base32Codec.encode(plainSecret.getBytes(Charset.forName("UTF-8")));
            // Label fields are joined by "&&". For example, account A1, site S1, broker B,
            // registration R1 and maskedAccount x give "A1&&S1&&B&&R1&&x".
            String label = view.clientAccount + "&&" + view.siteId + "&&" + view.brokerName + "&&" + view.registrationId + "&&" + view.maskedAccount;
            // Broker image, URLs and name are keyed by registrationId in shared caches, so a
            // second registration with the same id replaces the first. Each whole map is then
            // saved under its own preference key.
            AppHelper.brokerImageCache.put(view.registrationId, view.brokerImage);
            AppHelper.brokerInfoUrlCache.put(view.registrationId, view.brokerInfoUrl);
            AppHelper.brokerInfoUrl2Cache.put(view.registrationId, view.brokerInfoUrl2);
            AppHelper.brokerNameCache.put(view.registrationId, view.brokerName);
            AppHelper.getInstance().saveMap(view.getContext(), AppHelper.mapImagePrefKey, AppHelper.brokerImageCache);
            AppHelper.getInstance().saveMap(view.getContext(), AppHelper.mapUrlPrefKey, AppHelper.brokerInfoUrlCache);
            AppHelper.getInstance().saveMap(view.getContext(), AppHelper.mapUrl2PrefKey, AppHelper.brokerInfoUrl2Cache);
            AppHelper.getInstance().saveMap(view.getContext(), AppHelper.mapNamePrefKey, AppHelper.brokerNameCache);
            // The URI fixes SHA1 and 6 digits. The period comes from tokenPeriod, and the issuer is the
            // client account. Label and issuer are encoded, so that spaces or reserved characters
            // in them keep the URI whole.
            Uri uri = Uri.parse("otpauth://totp/" + Uri.encode(label) + "?secret=" + secret + "&issuer=" + Uri.encode(view.clientAccount)
                    + "&algorithm=SHA1&digits=6&period=" + view.tokenPeriod);
            // Example: with tokenPeriod 30, the URI ends in "&algorithm=SHA1&digits=6&period=30".
            AddAccountActivity.getInstance().openUri(view.getContext(), uri);
            AppHelper.getInstance().hideLoading(view.getContext());
            if (this.broadcastEnabled) {
                Intent intent = new Intent();
                intent.setAction("sendToLoginPage");
                intent.putExtra("sendToLoginPage", "sendToLoginPage");
                intent.putExtra("trading_bioAccount_base32", view.getDecrypted_bio_account_base32());
                intent.putExtra("trading_key_client_acc", view.clientAccount);
                view.getContext().sendBroadcast(intent);
            }
        } else if (mode == 1) {
            // regionIndex 0 loads registrationUatUrl and 1 loads registrationProdUrl; other
            // regions load nothing, but loading is still hidden.
            if (AppHelper.regionIndex == 0) {
                view.webView.loadUrl(AppHelper.registrationUatUrl);
            } else if (AppHelper.regionIndex == 1) {
                view.webView.loadUrl(AppHelper.registrationProdUrl);
            }
            AppHelper.getInstance().hideLoading(view.getContext());
        } else if (mode == 3) {
            if (AppHelper.regionIndex == 0) {
                view.webView.loadUrl(AppHelper.registrationUatUrl);
            } else if (AppHelper.regionIndex == 1) {
                view.webView.loadUrl(AppHelper.registrationProdUrl);
            }
            // Mode 3 differs from mode 1 only by clearing the retry URL, which happens after the
            // page load starts.
            AppHelper.getInstance().savePreference(view.getContext(), AppHelper.retryUrlPrefKey, "");
            AppHelper.getInstance().hideLoading(view.getContext());
        } else if (mode == -1 && !AppHelper.getInstance().isNullOrEmpty(AppHelper.siteMappingUrl)) {
            ((Activity) view.getContext()).findViewById(R.id.action_qrscanner).performClick();
        }
    }
}
