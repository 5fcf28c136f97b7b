// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), whose API no registry here serves:
// the error an ad load reports to its AdListener.
package com.google.android.gms.ads;

public class LoadAdError {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message='" + message + "', domain='" + domain + "'}";
    }
}
