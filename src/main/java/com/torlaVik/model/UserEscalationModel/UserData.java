package com.torlaVik.model.UserEscalationModel;

/**
 * One local escalation contact. The list is also cached as JSON (pref "MyObject") through Gson,
 * which works on these fields.
 */
public class UserData {
    private String customerContactIdentifier;
    private String name;
    private String mobileNumber;
    private String phoneNumber;
    private String workNumber;
    private String emailAddress;

    public UserData() {
    }

    public UserData(UserData other) {
        customerContactIdentifier = other.customerContactIdentifier;
        name = other.name;
        mobileNumber = other.mobileNumber;
        phoneNumber = other.phoneNumber;
        workNumber = other.workNumber;
        emailAddress = other.emailAddress;
    }

    public String getCustomerContactIdentifier() {
        return customerContactIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * The home number.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * The office number.
     */
    public String getWorkNumber() {
        return workNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
