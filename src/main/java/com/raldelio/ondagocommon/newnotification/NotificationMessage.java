/*
 * Pairs a localized title and message, and renders either one for a language by substituting
 * caller-supplied values into brace-delimited placeholders.
 */
package com.raldelio.ondagocommon.newnotification;

import com.raldelio.ondagocommon.resource.TextResource;

import java.util.Map;

public class NotificationMessage {
	private final TextResource title;
	private final TextResource message;

	public NotificationMessage(final TextResource title, final TextResource message) {
		this.title 		= title;
		this.message 	= message;
	}
	
	public TextResource getTitle() {
		return title;
	}
	public TextResource getMessage() {
		return message;
	}

	public String getTitle(final String languageCode, final Map<String, String> tokens) {
		return replaceTokensInString(title.get(languageCode), languageCode, tokens);
	}

	public String getMessage(final String languageCode, final Map<String, String> tokens) {
		return replaceTokensInString(message.get(languageCode), languageCode, tokens);
	}
	
	// Replaces every "{token}" placeholder with its value from the map
	private String replaceTokensInString(final String string, final String languageCode, final Map<String, String> tokens) {
		String resultString = string;
		
		// A null text comes back as null; otherwise tokens must be non-null. A null value leaves
		// its placeholder as is: "Hi {name}" with name→"Ana" gives "Hi Ana", but with name→null it
		// stays "Hi {name}".
		if(resultString != null) {
			for(String token: tokens.keySet()) {
				String replacement = tokens.get(token);
				if(replacement != null) {
					// Replacements run in the map's key order, so a value that contains another
					// placeholder may itself be replaced.
					resultString = resultString.replace("{" + token + "}", replacement);
				}
			}
		}
		
		return resultString;
	}
}
