/*
 * Click handler for TokenRegisterFragment. Mode 0 clears its two input fields. Any other mode
 * swaps the input panel for the next panel and shows a new RegistrationInfoFragment.
 */
package app.auth.ui;

import android.app.FragmentTransaction;
import android.view.View;

import hk.com.lanberel.ccint.token1.R;

public final class NavClickListener implements View.OnClickListener {
    public final TokenRegisterFragment fragment;
    public final int mode;

    public NavClickListener(TokenRegisterFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (mode == 0) {
            fragment.firstField.setText("");
            fragment.secondField.setText("");
        } else {
            fragment.inputPanel.setVisibility(View.GONE);
            fragment.nextPanel.setVisibility(View.VISIBLE);
            RegistrationInfoFragment infoFragment = new RegistrationInfoFragment();
            FragmentTransaction fragmentTransaction = fragment.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.uobSgTokenView, infoFragment);
            // Because the transaction goes on the back stack, the cancel button of
            // RegistrationInfoFragment, which pops the stack, can undo this replace.
            fragmentTransaction.addToBackStack("uobRegister");
            fragmentTransaction.commit();
        }
    }
}
