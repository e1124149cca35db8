/*
 * Dialog item and button handler whose behavior and target type are fixed by mode. Mode 0 shows
 * loading and defers its work by 200 ms. Modes 1 and 2 copy a preset from an AppHelper choice
 * array into a settings text field and may click the matching button. Mode 3 writes a caption onto
 * the fragment's choice button. Other modes finish the activity, open the home screen and stop the
 * main countdown timer. For item lists, which is the index of the picked item.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;

import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * What target must be depends on mode. Mode 0 takes an LanberelRegistrationView, 1 and 2 a
 * SettingClickListener, 3 a RegistrationInfoFragment, and any other mode an Activity. Any other
 * type fails the cast.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Held as Object and cast in onClick according to mode, so a mismatched target fails only when
     * the dialog is clicked.
     */
    public final Object target;

    public DialogClickListener2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                // Loading is shown first. AppHelper.runDelayed then runs DeferredTask, given code
                // 13 and this listener, after 200 ms.
                AppHelper.getInstance().showLoading(((LanberelRegistrationView) this.target).getContext());
                AppHelper.runDelayed(new DeferredTask(13, this), 200L);
                return;
            }
            case 1: {
                SettingClickListener listener = (SettingClickListener) this.target;
                // Indexes 0 to 2 pick a web timeout. Any other index leaves the text unchanged.
                if (which != 0) {
                    if (which != 1) {
                        if (which == 2) {
                            // Example: which 2 shows webTimeoutChoices[2]. Concatenating with an
                            // empty string turns the element into its string form.
                            listener.holder.webTimeoutEditView.setText("" + AppHelper.webTimeoutChoices[2]);
                        }
                    } else {
                        listener.holder.webTimeoutEditView.setText("" + AppHelper.webTimeoutChoices[1]);
                    }
                } else {
                    listener.holder.webTimeoutEditView.setText("" + AppHelper.webTimeoutChoices[0]);
                }
                // Unless featureFlagB is set, the web timeout button is clicked so the choice takes
                // effect at once.
                if (!AppHelper.featureFlagB) {
                    listener.holder.webTimeoutButton.performClick();
                }
                return;
            }
            case 2: {
                SettingClickListener listener = (SettingClickListener) this.target;
                switch (which) {
                    case 0:
                        // Indexes 0 to 7 map one to one onto idleTimeoutChoices; for example,
                        // which 3 shows idleTimeoutChoices[3]. Any other index leaves the field as
                        // it is but still reaches the button click below.
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[0]);
                        break;
                    case 1:
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[1]);
                        break;
                    case 2:
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[2]);
                        break;
                    case 3:
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[3]);
                        break;
                    case 4:
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[4]);
                        break;
                    case 5:
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[5]);
                        break;
                    case 6:
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[6]);
                        break;
                    case 7:
                        listener.holder.idleEditView.setText("" + AppHelper.idleTimeoutChoices[7]);
                        break;
                    default:
                        break;
                }
                // Mirrors case 1, but with featureFlagA: unless that flag is set, idleButton is
                // clicked to apply the value.
                if (!AppHelper.featureFlagA) {
                    listener.holder.idleButton.performClick();
                }
                return;
            }
            case 3: {
                RegistrationInfoFragment fragment = (RegistrationInfoFragment) this.target;
                // Only which 1 selects captions[1]; 0 and every other index select captions[0].
                if (which != 0) {
                    if (which != 1) {
                        fragment.choiceList.setText(fragment.captions[0]);
                    } else {
                        fragment.choiceList.setText(fragment.captions[1]);
                    }
                } else {
                    fragment.choiceList.setText(fragment.captions[0]);
                }
                return;
            }
            default: {
                // The target must be an Activity here, because it is used both as a Context and
                // cast to Activity.
                Context context = (Context) this.target;
                ((Activity) context).finish();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // A new task is needed to start the home screen from the finishing activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Stops the shared countdown timer when one is set; a null timer is skipped.
                CountDownTimer timer = LanberelFragmentMainActivity.countDownTimer;
                if (timer != null) {
                    timer.cancel();
                }
                // Set only on this path, after the activity is finished and the home screen is
                // started.
                AppHelper.registrationPending = true;
                return;
            }
        }
    }
}
