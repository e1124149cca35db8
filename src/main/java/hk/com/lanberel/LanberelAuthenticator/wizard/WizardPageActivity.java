package hk.com.lanberel.LanberelAuthenticator.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hk.com.lanberel.ccint.token1.R;

/**
 * A wizard page: the page's own layout above the right button, which submits the page.
 *
 * @param <T> the kind of state the wizard carries from page to page
 */
public abstract class WizardPageActivity<T> extends Activity implements View.OnClickListener {
  public Button rightButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wizard_page);
    rightButton = findViewById(R.id.right_button);
    rightButton.setOnClickListener(this);
  }

  public void setPageContentView(int layoutId) {
    getLayoutInflater().inflate(layoutId, (ViewGroup) findViewById(R.id.page_content));
  }

  @Override
  public void onClick(View v) {
    submitKey();
  }

  /** What the right button does. */
  public abstract void submitKey();
}
