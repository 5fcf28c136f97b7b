package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.utils.Clock;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the tokens of a text by their values. A token is a name in square brackets, e.g. "[name]",
 * optionally followed by a data type parameter, e.g. "[length[R[distance]]]": the value of "length"
 * is then formatted as a distance by the {@link DataTypeTokenProvider}.
 * <p>
 * The value of a token comes from the first {@link TokenProvider} that supports its name and gives a
 * value: the user and GPS tokens first, then the given {@link TokenDataObject}, then the GPS tracker
 * state. A token without value is replaced by an empty string.
 */
public class TokenResolver {

    /**
     * A token name is made of (any script) letters, digits, '_', '.', '-' and inner single spaces, so that
     * bracketed JSON or punctuation, e.g. "[1, 2]", is left as it is.
     */
    private static final String TOKEN_NAME = "[\\p{L}\\p{N}_.\\-]+(?: [\\p{L}\\p{N}_.\\-]+)*";
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\$?\\[(" + TOKEN_NAME + ")(?:\\[R\\[(" + TOKEN_NAME + ")]])?]");

    private enum Format {TEXT, HTML}

    private final DefaultTokenProvider defaultTokenProvider;
    private final DataTypeTokenProvider dataTypeTokenProvider;
    private final List<TokenProvider> tokenProviders;

    public TokenResolver(ResourceManager resourceManager, SettingsManager settingsManager, GPSManager gpsManager,
                         AuthenticationManager authenticationManager, Environment environment, GPSTracker gpsTracker,
                         AccessCodeManager accessCodeManager, Clock clock) {
        this.defaultTokenProvider = new DefaultTokenProvider(resourceManager, settingsManager);
        this.dataTypeTokenProvider = new DataTypeTokenProvider(resourceManager, settingsManager);

        // the order in which the providers are asked for a value
        this.tokenProviders = new ArrayList<>();
        this.tokenProviders.add(new EvoualaTokenProvider(resourceManager, settingsManager, authenticationManager));
        this.tokenProviders.add(new GPSInfoTokenProvider(resourceManager, settingsManager, gpsManager));
        this.tokenProviders.add(this.defaultTokenProvider);
        this.tokenProviders.add(new GPSTrackerStateTokenProvider(resourceManager, settingsManager, gpsTracker));
    }

    public String resolveTextTokens(TokenDataObject tokenDataObject, String text) {
        return resolveTextTokens(tokenDataObject, text, false);
    }

    /**
     * @param urlEncode true to URL encode (UTF-8) every resolved token value, e.g. for a text that is a URL
     * @return the text with its tokens replaced by their values, null if the text is null
     */
    public String resolveTextTokens(TokenDataObject tokenDataObject, String text, boolean urlEncode) {
        return resolveTokens(tokenDataObject, text, urlEncode, Format.TEXT);
    }

    public String resolveHTMLTokens(TokenDataObject tokenDataObject, String text) {
        return resolveTokens(tokenDataObject, text, false, Format.HTML);
    }

    /**
     * @return the names of the tokens of the text, in order of appearance; an empty list if the text is null
     */
    public List<String> extractTokens(String text) {
        List<String> tokens = new ArrayList<>();
        if (text != null) {
            Matcher matcher = TOKEN_PATTERN.matcher(text);
            while (matcher.find()) {
                tokens.add(matcher.group(1));
            }
        }
        return tokens;
    }

    private String resolveTokens(TokenDataObject tokenDataObject, String text, boolean urlEncode, Format format) {
        if (text == null) {
            return null;
        }
        Matcher matcher = TOKEN_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = resolveToken(tokenDataObject, matcher.group(1), matcher.group(2), format);
            if (value == null) {
                value = "";
            } else if (urlEncode) {
                value = urlEncode(value);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String resolveToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, Format format) {
        String value = null;
        for (TokenProvider tokenProvider : tokenProviders) {
            if (tokenProvider == defaultTokenProvider || supports(tokenProvider, tokenName)) {
                value = resolve(tokenProvider, format, tokenDataObject, tokenName, tokenParameter, value);
                if (value != null) {
                    break;
                }
            }
        }

        // a data type parameter formats the value, e.g. as a distance or a date
        if (tokenParameter != null && supports(dataTypeTokenProvider, tokenParameter) && dataTypeTokenProvider.canResolveValue(value)) {
            value = resolve(dataTypeTokenProvider, format, tokenDataObject, tokenParameter, null, value);
        }
        return value;
    }

    private String resolve(TokenProvider tokenProvider, Format format, TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {
        if (format == Format.HTML) {
            return tokenProvider.resolveHTMLToken(tokenDataObject, tokenName, tokenParameter, tokenValue);
        }
        return tokenProvider.resolveTextToken(tokenDataObject, tokenName, tokenParameter, tokenValue);
    }

    private boolean supports(TokenProvider tokenProvider, String tokenName) {
        String[] supportedTokens = tokenProvider.getSupportedTokens();
        return supportedTokens != null && Arrays.asList(supportedTokens).contains(tokenName);
    }

    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
