/*
 * Contract that InterAppManager hands its phone-call and SMS requests to.
 */
package com.raldelio.ondagocommon.interapp;

public interface InterAppSystem {
    void makePhoneCall(String phoneNumber);

    void sendSMS(String phoneNumber, String message);
}
