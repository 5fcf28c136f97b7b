package com.raldelio.ondagocommon.social.contact;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

/**
 * A contact of the device's address book, as found by the {@link ContactSystem}.
 */
public class Contact {

    private String firstName;
    private String lastName;
    private String email;
    private GenericBitmap avatar;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public GenericBitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(GenericBitmap avatar) {
        this.avatar = avatar;
    }
}
