/*
 * Fragment with a choice button, a submit button and a cancel button, handled by InfoClickListener
 * with modes 0, 1 and 2. It keeps the Context from onAttach until onDetach. It fills two captions
 * from string resources in onActivityCreated, after its view exists, so the choice dialog can list
 * them.
 */
package app.auth.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.com.lanberel.ccint.token1.R;
import hk.com.lanberel.uiview.PressedEffectButton;

public final class RegistrationInfoFragment extends Fragment {
    /**
     * A single shared fragment returned by getInstance; NavClickListener creates its own new
     * instance instead.
     */
    public static final RegistrationInfoFragment INSTANCE = new RegistrationInfoFragment();
    /**
     * Fixed at two entries; DialogClickListener2 mode 3 and InfoClickListener rely on indexes 0
     * and 1.
     */
    public final String[] captions = new String[2];
    public Context context;
    public PressedEffectButton cancelButton;
    public PressedEffectButton choiceList;
    public PressedEffectButton submitButton;

    public static RegistrationInfoFragment getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // context must already be set by onAttach, which the fragment lifecycle calls before
        // onActivityCreated.
        captions[0] = this.context.getResources().getString(R.string.uobs_registration_info_caption1);
        captions[1] = this.context.getResources().getString(R.string.uobs_registration_info_caption2);
        this.choiceList = this.getView().findViewById(R.id.uobs_choice_list);
        this.submitButton = this.getView().findViewById(R.id.submitButton);
        this.cancelButton = this.getView().findViewById(R.id.cancelButton);
        this.choiceList.setOnClickListener(new InfoClickListener(this, 0));
        this.submitButton.setOnClickListener(new InfoClickListener(this, 1));
        this.cancelButton.setOnClickListener(new InfoClickListener(this, 2));
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.uobs_info_view, viewGroup, false);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.context = null;
    }
}
