/*
 * Extracts named values from a scanned barcode string: each decodeTypes entry pairs a name with a
 * regular expression, and the first match in the raw value is stored under that name. Names whose
 * pattern finds nothing are left out of the result.
 */
package com.raldelio.ondagocommon.barcode.scanner;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeAnalyzer {
    public Map<String, String> decode(String rawValue, Map<String, String> decodeTypes) {
        Map<String, String> detectedData = new HashMap<>();
        for (Map.Entry<String, String> entry : decodeTypes.entrySet()) {
            String replacement = "";
            String pattern = entry.getValue();
            // A value of the form "/pattern/replacement/" carries a replacement for the match
            if (pattern.startsWith("/")) {
                Pattern replacePattern = Pattern.compile("/(.*?)/(.*?)/", Pattern.DOTALL);
                Matcher replaceMatch = replacePattern.matcher(entry.getValue());
                if (replaceMatch.find()) {
                    pattern = replaceMatch.group(1);
                    replacement = replaceMatch.group(2);
                }
            }
            Pattern searchPattern = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher searchMatch = searchPattern.matcher(rawValue);

            if (searchMatch.find()) {
                String detectedValue = searchMatch.group();
                // An empty replacement, as in /x//, keeps the whole match unchanged.
                if (!replacement.isEmpty()) {
                    // Only the first match is kept, with the replacement applied to it; the text
                    // before the match is cut off.
                    StringBuffer replaced = new StringBuffer();
                    searchMatch.appendReplacement(replaced, replacement);
                    // appendReplacement writes the text before the match and then the replacement,
                    // so cutting at start() keeps only the replacement. Example: pattern (\d+)-X,
                    // replacement $1, raw ab12-Xcd gives buffer ab12, start 2, result 12.
                    detectedValue = replaced.substring(searchMatch.start());
                }
                detectedData.put(entry.getKey(), detectedValue);
            }
        }
        return detectedData;
    }
}
