/*
 * Forwards phone-call and SMS requests unchanged to the InterAppSystem supplied at construction;
 * the manager adds no checks or state of its own.
 */
package com.raldelio.ondagocommon.interapp;

public class InterAppManager {

    private final InterAppSystem system;

    public InterAppManager(InterAppSystem system) {
        this.system = system;
    }

    public void makePhoneCall(String phoneNumber) {
        system.makePhoneCall(phoneNumber);
    }

    public void sendSMS(String phoneNumber, String message) {
        system.sendSMS(phoneNumber, message);
    }
}
