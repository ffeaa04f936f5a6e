package com.torlaVik.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.torlaVik.R;
import com.torlaVik.Util.Session;
import com.torlaVik.model.escalation.AddUserEscalationResponse;
import com.torlaVik.networking.WebRequest;

import retrofit2.Call;

/**
 * The add-contact form, filled from the tapped contact's extras, that saves through an edit keyed
 * by "Identifier". Checks and the return to a refreshed list are the add form's.
 */
public class EditEscalationActivity extends AddEscalationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filling the fields runs the form's text watchers, so its checks see these values and the
        // button is enabled by the name.
        field(R.id.etName).setText(getIntent().getStringExtra("Name"));
        field(R.id.etMobileNumber).setText(getIntent().getStringExtra("number"));
        field(R.id.etHomeNumber).setText(getIntent().getStringExtra("homeNumber"));
        field(R.id.etOfficeNumber).setText(getIntent().getStringExtra("officeNo"));
        field(R.id.etEmailAddress).setText(getIntent().getStringExtra("email"));
    }

    @Override
    protected Call<AddUserEscalationResponse> buildContactCall() {
        return WebRequest.apiInterface.editEscalation(preferences.getString("L_INDEX", ""), getIntent().getStringExtra("Identifier"),
                text(R.id.etName), text(R.id.etOfficeNumber), text(R.id.etHomeNumber), text(R.id.etMobileNumber), text(R.id.etEmailAddress),
                new Session(this).getPrefrences("GroupId", "").toString());
    }

    private EditText field(int id) {
        return findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }
}
