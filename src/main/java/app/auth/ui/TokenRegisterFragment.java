package app.auth.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import hk.com.lanberel.ccint.token1.R;

/**
 * First page of the token registration, hosted in R.id.uobSgTokenView: two fields, a clear button
 * (NavClickListener 0) and a next button (NavClickListener 1) that goes on to
 * RegistrationInfoFragment.
 */
public final class TokenRegisterFragment extends Fragment {
    public EditText firstField;
    public EditText secondField;
    public View inputPanel;
    public View nextPanel;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.uob_sg_token_register, viewGroup, false);
        firstField = view.findViewById(R.id.firstField);
        secondField = view.findViewById(R.id.secondField);
        inputPanel = view.findViewById(R.id.inputPanel);
        nextPanel = view.findViewById(R.id.nextPanel);
        view.findViewById(R.id.clearButton).setOnClickListener(new NavClickListener(this, 0));
        view.findViewById(R.id.nextButton).setOnClickListener(new NavClickListener(this, 1));
        return view;
    }
}
