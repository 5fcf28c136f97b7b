package com.raldelio.ondagocommon.social.contact;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

import java.io.Serializable;

/**
 * A contact of the device's address book, as found by the {@link ContactSystem}. The contact
 * selector returns it through NavigationManager.navigateBack, so it is Serializable; the avatar
 * image is not carried.
 */
public class Contact implements Serializable {

    private String firstName;
    private String lastName;
    private String email;
    private transient GenericBitmap avatar;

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
