/*
 * Holds a localized subject and body template and fills {token} placeholders with per-language
 * values. Placeholders are substituted in two passes, so a value that itself contains a
 * placeholder is also expanded, one level deep.
 */
package com.raldelio.ondagocommon.mail;

import com.raldelio.ondagocommon.resource.TextResource;

import java.util.HashMap;
import java.util.regex.Matcher;

public class MailMessage {

    private final TextResource subject;
    private final TextResource content;

    /**
     * Keyed by token name without braces; adding the same token again replaces the earlier value.
     */
    private HashMap<String, TextResource> tokenValues;

    public MailMessage(TextResource subject, TextResource content) {
        this.subject = subject;
        this.content = content;
        this.tokenValues = new HashMap<String, TextResource>();
    }

    public MailMessage addTokenValue(String token, TextResource value) {
        tokenValues.put(token, value);
        return this;
    }

    public MailMessage addTokenValue(String token, String value) {
        // Plain strings are wrapped in a TextResource under the language key "default".
        tokenValues.put(token, new TextResource("default", value));
        return this;
    }

    public String getSubject(String language) {
        String text = subject.get(language);
        // The second pass resolves placeholders that the first pass inserted from token values.
        text = replaceTokensInString(text, language);
        text = replaceTokensInString(text, language);
        return text;
    }

    public String getContent(String language) {
        String text = content.get(language);
        text = replaceTokensInString(text, language);
        text = replaceTokensInString(text, language);
        return text;
    }

    private String replaceTokensInString(String text, String language) {
        if (text != null) {
            for (String token : tokenValues.keySet()) {
                String value = tokenValues.get(token).get(language);
                // Tokens whose value has no entry for the language are left in the text
                // unreplaced.
                if (value != null)
                    text = text.replaceAll("\\{" + token + "\\}", Matcher.quoteReplacement(value));
            }
        }
        return text;
    }
}
