package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources.IdRes;
import com.milerio.android.res.AppResources.LayoutIds;
import com.milerio.android.res.AppResources.StringIds;

/**
 * Abstract definition of a simple setup wizard that shows an icon, the
 * application name, a step title and some free content, as well as
 * &quot;Back&quot; and &quot;Next&quot; buttons.
 * <p />
 * This class is using layout resource <b>commons_setup_wizard</b>.
 */
public abstract class AbstractSetupWizard extends Activity implements View.OnClickListener {

    private Button backButton;

    private Button nextButton;

    private Button endButton;

    /** Flag to indicate if the current step is the final step */
    protected boolean finalStep;

    private int currentStep;

    /** The step's text input, set by {@link #createStepView} when the step has one */
    protected EditText inputField;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.commons_setup_wizard);

        // we need access to the application instance
        final TApplication app = (TApplication) super.getApplication();

        // draw the icon unto the icon view
        final ImageView v = (ImageView) super
                .findViewById(IdRes.commons_setup_wizard_application_icon);

        // set background
        ViewCompat.setBackground(v,
                ResourcesCompat.getDrawable(getResources(), getStepCount(), null));

        // remember where we are
        currentStep = getIntent().getIntExtra("step", 0);

        // place the application name
        ((TextView) super.findViewById(IdRes.commons_setup_wizard_application_name))
                .setText(app.getAppName());

        // style the title and the content
        final TextView title = (TextView) super.findViewById(IdRes.commons_setup_wizard_title);
        final LinearLayout content = (LinearLayout) super
                .findViewById(IdRes.commons_setup_wizard_content);

        // indicate if last page got setup
        finalStep = createStepView(currentStep, app, title, content);

        // custom label
        boolean labelTest = false;
        if (this.inputField != null && this.inputField.getInputType() == InputType.TYPE_NULL)
            labelTest = true;
        if (this.inputField != null && savedInstanceState != null) {
            this.inputField.setText(savedInstanceState.getString("userValue"));

            labelTest = savedInstanceState.getBoolean("hideKbd", false);
            if (!labelTest)
                this.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // create back button at bottom left
        backButton = (Button) super.findViewById(IdRes.commons_setup_wizard_back);
        backButton.setOnClickListener(this);
        if (currentStep == 0)
            backButton.setVisibility(View.INVISIBLE);

        // create the next/done button that fills the right part of the bottom view
        if (finalStep) {
            nextButton = null;
            endButton = (Button) super.findViewById(IdRes.commons_setup_wizard_next);
            endButton.setText(labelTest ? StringIds.commons_setup_wizard_test
                    : StringIds.commons_setup_wizard_end);
            endButton.setOnClickListener(this);
        } else {
            nextButton = (Button) super.findViewById(IdRes.commons_setup_wizard_next);
            nextButton.setText(labelTest ? StringIds.commons_setup_wizard_test
                    : StringIds.commons_setup_wizard_next);
            nextButton.setOnClickListener(this);
            endButton = null;
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // store values
        if (this.inputField != null) {
            outState.putString("userValue", this.inputField.getText().toString());
            outState.putBoolean("hideKbd", this.inputField.getInputType() == InputType.TYPE_NULL);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(final int iKeyCode, final KeyEvent evt) {
        // if back button was hit do a step back..
        if (iKeyCode == KeyEvent.KEYCODE_BACK && (evt.getRepeatCount() == 0)) {
            if (currentStep > 0) {
                onClick(backButton);
                return true;
            }
        }
        return super.onKeyDown(iKeyCode, evt);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View v) {

        // if an input field is available, ask for its validity
        if (this.inputField != null && !canLeaveStep(this.inputField))
            return;

        if (v == backButton) {

            // go to previous step
            final Intent intent = new Intent(this, super.getClass());
            intent.putExtra("step", currentStep > 0 ? currentStep - 1 : 0);
            startActivity(intent);
            finish();

        } else {

            // set focus instead of starting the the next step...
            if (inputField != null && inputField.getInputType() == InputType.TYPE_NULL) {
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                inputField.setNextFocusDownId(IdRes.commons_setup_wizard_next);
                final InputMethodManager manager = (InputMethodManager) super
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);

                // depending on what button we had, adjust its label to the actual action
                // of the process
                if (nextButton != null) {
                    nextButton.setText(StringIds.commons_setup_wizard_next);
                } else {
                    endButton.setText(StringIds.commons_setup_wizard_end);
                }

                return;
            }

            // go to next step...
            if (v == nextButton) {
                final Intent intent = new Intent(this, super.getClass());
                intent.putExtra("step", currentStep + 1);
                startActivity(intent);
                finish();
            } else if (v == endButton) {
                // close the wizard
                finish();
            }

        }
    }

    /**
     * Returns the drawable resource ID of the icon shown at the top of the wizard.
     * 
     * @return the drawable resource ID of the icon
     */
    abstract protected int getStepCount();

    /**
     * Create contents for a specific step of this setup wizard. Return
     * <code>true</code> if this is the last step of the wizard.
     * 
     * @param step
     *            the current step to display, 0-based index
     * @param app
     *            reference to the application instance
     * @param title
     *            the label view to customize as title, this is already present
     * @param content
     *            the content to modify
     * @return <code>true</code> if this is the last step, <code>false</code> if more will come.
     */
    abstract protected Boolean createStepView(int step, TApplication app, TextView title,
            LinearLayout content);

    /**
     * Ask after the next/back button has been hit whether it is safe
     * to leave the current step.
     * 
     * @param field
     *            field containing the value
     * @return true by default
     */
    protected boolean canLeaveStep(final EditText field) {
        return true;
    }

}
