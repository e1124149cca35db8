/*
 * Halves the button's opacity while it is pressed and restores it on release, so background and
 * text dim without a separate pressed drawable.
 */
package hk.com.lanberel.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that dims while it is pressed.
 */
public class PressedEffectButton extends Button {

    public PressedEffectButton(Context context) {
        super(context);
    }

    public PressedEffectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressedEffectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs on every drawable state change, so a release sets alpha back to 1.
        setAlpha(isPressed() ? 0.5f : 1f);
    }
}
