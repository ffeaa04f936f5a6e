/*
 * Shows a form for one escalation contact (name, mobile, home and office numbers, email), checks
 * it when the Add label is tapped, and posts it with Retrofit. A GenericTextWatcher on each field
 * copies that field's text into a matching string field, turns its label back to black, keeps the
 * email validity flag current, and enables or disables the Add label by whether the name is empty.
 * The click checks read both the fields and those copies, so the copies only mirror the form once
 * the watchers have run. A form that passes goes to addContactApiCall, which shows a progress
 * dialog and sends the request that buildContactCall builds. When the server answers with error
 * code "0", this screen closes and EscalationActivity opens.
 */
package com.torlaVik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaVik.R;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.Util.Session;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.model.escalation.AddUserEscalationResponse;
import com.torlaVik.networking.WebRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only the request itself is meant to change in a subclass; the form, its checks and the response
 * handling stay here. The preferences and databaseHelper fields, and the dialog, toast, keyboard,
 * animation and back helpers, are inherited from OrbisActivity.
 */
public class AddEscalationActivity extends OrbisActivity {

    /**
     * The input fields; their raw text is what buildContactCall sends, untrimmed.
     */
    private EditText etMobileNumber, etName, etHomeNumber, etOfficeNumber, etEmailAddress;
    /**
     * Labels above the fields; a failed check paints one red and animates it, and the watcher
     * paints it black again once its field has non-blank text. txtAddButton is the clickable Add
     * control.
     */
    private TextView txtAddButton, txtName, txtMobileNumber, txtAddContact, txtHomeNumber, txtOfficeNumber, txtEmailAddress;
    private ImageView ivBack;
    /**
     * Copies of the raw field text, set only by GenericTextWatcher; they start empty, so checks on
     * them see "nothing entered" until the user types.
     */
    private String userOfficeNumber = "", userHomeNumber = "", userEmail = "", userMobileNumber = "";
    /**
     * Starts false and is recomputed only while the email copy is non-empty; after the email is
     * cleared it keeps its last value, but the empty copy already lets the email check pass.
     */
    private boolean isValidEmail;
    /**
     * Holds the request from the most recent tap on Add; each new attempt replaces it.
     */
    private Call<AddUserEscalationResponse> addUserEscalationResponseCall;
    /**
     * Last parsed body from a successful HTTP response.
     */
    private AddUserEscalationResponse addUserEscalationResponse;

    /**
     * Hides the keyboard and puts up a progress dialog before sending the request asynchronously;
     * the dialog stays up until one of the two callbacks dismisses it.
     */
    private void addContactApiCall() {
        hideKeyboard(AddEscalationActivity.this);
        showProgressDialog(AddEscalationActivity.this, "Adding Contacts...");
        addUserEscalationResponseCall = buildContactCall();
        addUserEscalationResponseCall.enqueue(new Callback<AddUserEscalationResponse>() {
            @Override
            public void onResponse(Call<AddUserEscalationResponse> call, Response<AddUserEscalationResponse> response) {
                // Dismissed before anything else, so every response, whatever its content, removes
                // the dialog.
                dismissProgressDialog();
                // A non-2xx response only closes the dialog; the user gets no message and the form
                // stays as it was.
                if (response.isSuccessful()) {
                    addUserEscalationResponse = response.body();
                    // The server's error field is a string code: "0" means the contact was saved
                    // and "1" carries a message to show. Any other code closes the dialog and does
                    // nothing else.
                    if (addUserEscalationResponse.getError().equalsIgnoreCase("0")) {
                        // finish only marks this screen to close when the callback returns, so the
                        // lines after it still run. EscalationActivity then opens in this screen's
                        // place, and back does not return to the form.
                        finish();
                        new Session(AddEscalationActivity.this).getBackPressClick();
                        startActivity(new Intent(AddEscalationActivity.this, EscalationActivity.class));
                    } else if (addUserEscalationResponse.getError().equalsIgnoreCase("1")) {
                        // Shows the server's own message text for the rejection; the form is left
                        // filled for another try.
                        Toast.makeText(AddEscalationActivity.this, addUserEscalationResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onFailure(Call<AddUserEscalationResponse> call, Throwable t) {
                // A network failure dismisses the dialog and tells the user. The form stays
                // filled, so the user can tap Add again.
                dismissProgressDialog();
                // The dialog is shown on this screen; the stack trace goes to the log only.
                showBuilder(AddEscalationActivity.this, "Network Error", "Please Connect to the Internet");
                t.printStackTrace();
            }
        });
    }

    /**
     * The request the form sends: an add here. EditEscalationActivity overrides it with an edit.
     */
    protected Call<AddUserEscalationResponse> buildContactCall() {
        // Arguments go in this order: the L_INDEX preference (empty if unset), then name, office,
        // home, mobile, email and the session's GroupId. The preferences field is set in onCreate,
        // so this must not run before onCreate has finished.
        return WebRequest.apiInterface.addEscalation(preferences.getString("L_INDEX", ""), etName.getText().toString(), etOfficeNumber.getText().toString(), etHomeNumber.getText().toString(), etMobileNumber.getText().toString(), etEmailAddress.getText().toString(), new Session(this).getPrefrences("GroupId", "").toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups below depend on this layout being set first; findViewById before it
        // would return null.
        setContentView(R.layout.activity_add_escalation);

        // Fills inherited fields; buildContactCall reads preferences, and no click can reach it
        // before this runs.
        databaseHelper = new DatabaseHelper(this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);

        etName = findViewById(R.id.etName);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etHomeNumber = findViewById(R.id.etHomeNumber);
        etOfficeNumber = findViewById(R.id.etOfficeNumber);
        etEmailAddress = findViewById(R.id.etEmailAddress);
        txtAddButton = findViewById(R.id.txtAddButton);
        ivBack = findViewById(R.id.ivBack);
        txtName = findViewById(R.id.txtName);
        txtAddContact = findViewById(R.id.txtAddContact);
        txtEmailAddress = findViewById(R.id.txtEmailAddress);
        txtOfficeNumber = findViewById(R.id.txtOfficeNumber);
        txtHomeNumber = findViewById(R.id.txtHomeNumber);
        txtMobileNumber = findViewById(R.id.txtMobileNumber);

        // Tapping this label always flags the name label red and shakes it, whatever the name
        // holds; the watcher turns it black on the next edit that leaves a non-blank name.
        txtAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtName.setTextColor(getResources().getColor(R.color.color_red_alert));
                txtName.startAnimation(AnimationUtils.loadAnimation(AddEscalationActivity.this, R.anim.shake));
            }
        });

        // Checks run only when Add is tapped. The name is not checked here, since the watcher
        // disables this label while the name is empty.
        txtAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At least one number is required. Example: all three blank gives the toast; a
                // home number of "5551234" alone goes on to the checks below.
                if (etMobileNumber.getText().toString().isEmpty() && etOfficeNumber.getText().toString().isEmpty() && etHomeNumber.getText().toString().isEmpty()) {
                    showBlackBackgroundToast("Atleast one contact type is mandatory");
                    return;
                }

                // Every entered number must be 7 to 20 characters long and a non-empty email must be valid
                if (etMobileNumber.getText().toString().isEmpty()) {
                    // The branches are chosen by the first filled field in the order mobile,
                    // office, home, and the lengths count raw characters. Example: seven spaces in
                    // a field has length 7 and passes.
                    if (etOfficeNumber.getText().toString().isEmpty()) {
                        if (etHomeNumber.getText().toString().isEmpty()) {
                            return;
                        } else {
                            // Length must lie from 7 to 20 inclusive. Example: "555123" (6) fails,
                            // "5551234" (7) passes, and a 21-digit number fails.
                            if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                // From here on, the tests read the watcher's copies rather than
                                // the fields. With mobile and office blank and their copies
                                // matching, this goes straight to the email check.
                                if (userMobileNumber.isEmpty() && userOfficeNumber.isEmpty()) {
                                    // An empty email passes; otherwise the flag last set by the
                                    // watcher decides. The same email test ends every successful
                                    // path below.
                                    if (userEmail.isEmpty() || isValidEmail) {
                                        addContactApiCall();
                                        return;
                                    } else {
                                        // The failure pattern used throughout: a red label,
                                        // animateView on it, a toast, and a return that leaves the
                                        // form untouched for correction.
                                        txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtEmailAddress, AddEscalationActivity.this);
                                        showBlackBackgroundToast("Enter valid email address");
                                        return;
                                    }
                                } else if (userMobileNumber.isEmpty()) {
                                    // Here the office number must also meet the 7 to 20 rule
                                    // before the home copy is looked at.
                                    if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                                        if (userHomeNumber.isEmpty()) {
                                            if (userEmail.isEmpty() || isValidEmail) {
                                                addContactApiCall();
                                                return;
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                                return;
                                            }
                                        } else {
                                            // This path checks the home number's length a second
                                            // time before the email check.
                                            if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                                if (userEmail.isEmpty() || isValidEmail) {
                                                    addContactApiCall();
                                                    return;
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                    return;
                                                }
                                            } else {
                                                showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtOfficeNumber, AddEscalationActivity.this);
                                                return;
                                            }
                                        }

                                    } else {
                                        showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtOfficeNumber, AddEscalationActivity.this);
                                        return;
                                    }
                                } else {
                                    // This path checks the mobile field's length and then, if the
                                    // office copy is non-empty, the office length too.
                                    if (etMobileNumber.getText().toString().length() >= 7 && etMobileNumber.getText().toString().length() <= 20) {
                                        if (userOfficeNumber.isEmpty()) {
                                            if (userEmail.isEmpty() || isValidEmail) {
                                                addContactApiCall();
                                                return;
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                                return;
                                            }
                                        } else {
                                            if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                                                if (userEmail.isEmpty() || isValidEmail) {
                                                    addContactApiCall();
                                                    return;
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                    return;
                                                }
                                            } else {
                                                showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtOfficeNumber, AddEscalationActivity.this);
                                                return;
                                            }
                                        }
                                    } else {
                                        showBlackBackgroundToast("Mobile number length should be min 7 and max 20");
                                        txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtHomeNumber, AddEscalationActivity.this);
                                        return;
                                    }
                                }
                            } else {
                                showBlackBackgroundToast("HomeNumber number length should be min 7 and max 20");
                                txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtHomeNumber, AddEscalationActivity.this);
                                return;
                            }
                        }
                    } else {
                        // Office-first branch (mobile blank, office filled): the office length is
                        // checked before any other number.
                        if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                            // With no home or mobile copy, only the email is left to check.
                            if (userHomeNumber.isEmpty() && userMobileNumber.isEmpty()) {
                                if (userEmail.isEmpty() || isValidEmail) {
                                    addContactApiCall();
                                    return;
                                } else {
                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                    showBlackBackgroundToast("Enter valid email address");
                                    return;
                                }
                            } else if (userHomeNumber.isEmpty()) {
                                return;
                            } else {
                                // With a home copy present, the home length comes next, then the
                                // mobile length if the mobile copy is non-empty.
                                if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                    if (userMobileNumber.isEmpty()) {
                                        if (userEmail.isEmpty() || isValidEmail) {
                                            addContactApiCall();
                                            return;
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, AddEscalationActivity.this);
                                            showBlackBackgroundToast("Enter valid email address");
                                            return;
                                        }
                                    } else {
                                        // Both the office and home numbers have already passed by
                                        // this point; a mobile number that is too short or too
                                        // long stops the request.
                                        if (etMobileNumber.getText().toString().length() >= 7 && etMobileNumber.getText().toString().length() <= 20) {
                                            if (userEmail.isEmpty() || isValidEmail) {
                                                addContactApiCall();
                                                return;
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                                return;
                                            }
                                        } else {
                                            showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                            txtMobileNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtMobileNumber, AddEscalationActivity.this);
                                            return;
                                        }
                                    }
                                } else {
                                    showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                    txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                    animateView(txtHomeNumber, AddEscalationActivity.this);
                                    return;
                                }
                            }
                        } else {
                            // Example: an office number of "12345" (5 characters) ends here, and
                            // no request is sent.
                            showBlackBackgroundToast("Office number length should be min 7 and max 20");
                            txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                            animateView(txtOfficeNumber, AddEscalationActivity.this);
                            return;
                        }
                    }
                } else {
                    // Mobile-first branch: the mobile number must pass the 7 to 20 rule before the
                    // other numbers are looked at.
                    if (etMobileNumber.getText().toString().length() >= 7 && etMobileNumber.getText().toString().length() <= 20) {
                        // With neither a home nor an office copy, the email is the only remaining
                        // check.
                        if (userHomeNumber.isEmpty() && userOfficeNumber.isEmpty()) {
                            if (userEmail.isEmpty() || isValidEmail) {
                                addContactApiCall();
                                return;
                            } else {
                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                showBlackBackgroundToast("Enter valid email address");
                                return;
                            }
                        } else if (userHomeNumber.isEmpty()) {
                            // With no home copy, the office number is checked next, and only a
                            // valid office length leads on to the email check.
                            if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                                if (userHomeNumber.isEmpty()) {
                                    if (userEmail.isEmpty() || isValidEmail) {
                                        addContactApiCall();
                                        return;
                                    } else {
                                        txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtEmailAddress, AddEscalationActivity.this);
                                        showBlackBackgroundToast("Enter valid email address");
                                        return;
                                    }
                                } else {
                                    if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                        if (userEmail.isEmpty() || isValidEmail) {
                                            addContactApiCall();
                                            return;
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, AddEscalationActivity.this);
                                            showBlackBackgroundToast("Enter valid email address");
                                            return;
                                        }
                                    } else {
                                        showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtOfficeNumber, AddEscalationActivity.this);
                                        return;
                                    }
                                }
                            } else {
                                showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtOfficeNumber, AddEscalationActivity.this);
                                return;
                            }
                        } else {
                            // With a home copy, the home length is checked first, then the office
                            // length only if the office copy is non-empty.
                            if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                if (userOfficeNumber.isEmpty()) {
                                    if (userEmail.isEmpty() || isValidEmail) {
                                        addContactApiCall();
                                        return;
                                    } else {
                                        txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtEmailAddress, AddEscalationActivity.this);
                                        showBlackBackgroundToast("Enter valid email address");
                                        return;
                                    }
                                } else {
                                    if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                                        if (userEmail.isEmpty() || isValidEmail) {
                                            addContactApiCall();
                                            return;
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, AddEscalationActivity.this);
                                            showBlackBackgroundToast("Enter valid email address");
                                            return;
                                        }
                                    } else {
                                        showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtOfficeNumber, AddEscalationActivity.this);
                                        return;
                                    }
                                }
                            } else {
                                showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtHomeNumber, AddEscalationActivity.this);
                                return;
                            }
                        }
                    } else {
                        // Example: a mobile number of 21 digits ends here, and nothing is sent.
                        showBlackBackgroundToast("Mobile number length should be min 7 and max 20");
                        txtMobileNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                        animateView(txtMobileNumber, AddEscalationActivity.this);
                        return;
                    }
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the inherited back handling before closing this screen.
                handleBackNavigation();
                finish();
            }
        });

        // Each field gets its own watcher instance, so afterTextChanged can tell from the view's
        // id which copy and label to update.
        etName.addTextChangedListener(new GenericTextWatcher(etName));
        etMobileNumber.addTextChangedListener(new GenericTextWatcher(etMobileNumber));
        etHomeNumber.addTextChangedListener(new GenericTextWatcher(etHomeNumber));
        etOfficeNumber.addTextChangedListener(new GenericTextWatcher(etOfficeNumber));
        etEmailAddress.addTextChangedListener(new GenericTextWatcher(etEmailAddress));
    }

    private boolean validEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Keeps the entered values in sync and enables the add button once a name is entered
    private class GenericTextWatcher implements TextWatcher {

        /**
         * The field this watcher listens to; its id picks the case in afterTextChanged.
         */
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        /**
         * Required by TextWatcher; all the work happens after the text has changed.
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {

            // The trimmed text decides only the label colour; the copies below keep the raw text,
            // spaces included.
            String text = editable.toString().trim();
            switch (view.getId()) {

                case R.id.etName:
                    // A blank name paints the label red and animates it on every edit that leaves
                    // it blank.
                    if (!text.isEmpty()) {
                        txtName.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        txtName.setTextColor(getResources().getColor(R.color.color_red_alert));
                        animateView(txtName, AddEscalationActivity.this);
                    }
                    break;
                case R.id.etMobileNumber:
                    // The copy always follows the field. The label only returns to black here;
                    // clearing the field does not turn it red again.
                    userMobileNumber = etMobileNumber.getText().toString();
                    if (!text.isEmpty()) {
                        txtMobileNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etHomeNumber:
                    userHomeNumber = etHomeNumber.getText().toString();
                    if (!text.isEmpty()) {
                        txtHomeNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etOfficeNumber:
                    userOfficeNumber = etOfficeNumber.getText().toString();
                    if (!text.isEmpty()) {
                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etEmailAddress:
                    userEmail = etEmailAddress.getText().toString();
                    if (!text.isEmpty()) {
                        txtEmailAddress.setTextColor(getResources().getColor(R.color.black));
                    }
                    if (!userEmail.isEmpty()) {

                        isValidEmail = validEmail(userEmail);
                    }
                    break;

            }

            // Runs after every edit to any field, so the Add state always follows the name. It
            // tests the untrimmed text: a name of only spaces enables Add even though the name
            // label above shows red.
            if (!etName.getText().toString().isEmpty()) {
                txtAddButton.setEnabled(true);
                txtAddButton.setTextColor(getResources().getColor(R.color.black));
                txtAddButton.setBackground(getResources().getDrawable(R.drawable.add_btton_escaltion_white));
            } else {

                // While disabled, the label ignores taps, so the click checks above never run
                // without a name.
                txtAddButton.setEnabled(false);
                txtAddButton.setTextColor(getResources().getColor(R.color.textgraybutton));
                txtAddButton.setBackground(getResources().getDrawable(R.drawable.add_btton_escaltion));
            }
        }
    }
}
