/*
 * Click handler for the three buttons of RegistrationInfoFragment: mode 0 is the choice button, 1
 * is submit and 2 is cancel, as that fragment wires them. Mode 0 opens a list of the fragment's
 * captions, and DialogClickListener2 mode 3 handles the pick. Mode 2 pops the back stack.
 */
package app.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

public final class InfoClickListener implements View.OnClickListener {
    public final RegistrationInfoFragment fragment;
    public final int mode;

    public InfoClickListener(RegistrationInfoFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                Activity activity = (Activity) fragment.getContext();
                DialogClickListener2 listener = new DialogClickListener2(3, fragment);
                String[] captions = fragment.captions;
                // The captions are copied into a new array so the dialog lists them by index, and
                // the picked index goes back to the same fragment.
                String[] items = new String[captions.length];
                for (int i = 0; i < captions.length; i++) {
                    items[i] = captions[i];
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog);
                builder.setItems(items, listener);
                builder.show();
                return;
            }
            case 1: {
                fragment.choiceList.getText().toString();
                return;
            }
            default: {
                this.fragment.getFragmentManager().popBackStack();
                return;
            }
        }
    }
}
