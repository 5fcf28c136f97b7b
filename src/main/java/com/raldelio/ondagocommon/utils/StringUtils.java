package com.raldelio.ondagocommon.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class StringUtils {

	/**
	 * Lookup table indexed by c - 'À' in toASCII. It must keep one entry for every char from 'À'
	 * to 'ſ', or charAt throws at the upper end.
	 */
	private static final String tab00c0 = "AAAAAAACEEEEIIIIDNOOOOO\u00d7\u00d8UUUUYI\u00dfaaaaaaaceeeeiiii\u00f0nooooo\u00f7\u00f8uuuuy\u00feyAaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF";

    /**
     * Each entry is a literal string, not a regex. toKeywordSearchableString replaces each one
     * with a space rather than deleting it.
     */
    private static final String[] CHARACTERS_TO_IGNORE_FOR_SEARCH = new String[] { "-", ",", "!", ".", "?", "#", "@", "*", "(", ")", "/", "\\", "+", "=" };

    /**
     * These are passed to String.split, so they are regexes; "\\." escapes the dot, which would
     * otherwise match any character. Order matters, because the first separator that splits the
     * name wins.
     */
    private static final String[] SEPARATORS_FOR_INITIALS = new String[] { " ", "\\.", "-", "_" };


    /**
     * toASCII
     *
     * Removes the accent from the supplied string
     *
     * @param s   The supplied string to remove the accent from
     * @return    A string w/o accent if the supplied string was not null, null otherwise
     */
    public static String toASCII(String s) {
        if(s == null) {
            return null;
        }
        else {
            char[] chars = new char[s.length()];

            for(int i = 0; i < s.length(); ++i) {
                int c = s.charAt(i);

                // Only chars from 'À' to 'ſ' are mapped. Everything else, surrogate pairs
                // included, is copied unchanged, so the result always has the input's length.
                if(c >= 'À' && c <= 'ſ') {
                    c = tab00c0.charAt(c - 'À');
                }

                chars[i] = (char)c;
            }

            return new String(chars);
        }
    }

    /**
     * toLowerCase
     *
     * Lowers case of the supplied string
     *
     * @param s    The string to be lowered
     * @return     A non null lowercase string if the original string was not null, null otherwise
     */
    public static String toLowerCase(String s) {
        if(s == null) {
            return null;
        }

        return s.toLowerCase();
    }

    /**
     * toString
     *
     * Wrapper around Object's toString method
     *
     * @param o object from which to get a string
     * @return resulting string
     */
    public static String toString(Object o) {
        if (o == null) {
            return null;
        }
        return o.toString();
    }

    /**
     * toKeywordSearchableString
     *
     * Converts the supplied string satisfy search requirements so that the string does
     * <ul>
     *   <li>Not contain any characters with accents</li>
     *   <li>Is lowercase only</li>
     *   <li>Does not contain certain characters (like '-', '!', '?', ...) unless they are in the supplied list</li>
     * </ul>
     *
     * @param s    A string to search in
     * @param excludeIgnoreCharacters characters to keep; when null no character is replaced
     * @return     Searchable string
     */
    public static String toKeywordSearchableString(String s, List<String> excludeIgnoreCharacters) {
        String searchText = null;
        searchText = toLowerCase(toASCII(s));

        if(searchText != null) {
            for(String str : CHARACTERS_TO_IGNORE_FOR_SEARCH) {
                // A null list replaces nothing. Otherwise every listed character that is not in
                // the list becomes a space, e.g. "a-b!" with ["!"] gives "a b!".
                if (excludeIgnoreCharacters != null && !excludeIgnoreCharacters.contains(str)) {
                    searchText = searchText.replace(str, " ");
                }
            }
        }

        return searchText;
    }


    /**
     * Returns a list of characters to ignore for search
     * @param phrase the phrase to search in
     * @return a list of characters removed
     */
    public static List<String> ignoredCharactersForSearch(String phrase) {
        // Returns the listed characters that occur in phrase. containsKeyword passes this as the
        // keep list, so those characters survive in both the phrase and the keyword. A null phrase
        // gives an empty list.
        List<String> keep = new ArrayList<>();
        if (phrase == null) return keep;
        for (String c : CHARACTERS_TO_IGNORE_FOR_SEARCH) {
            if (phrase.contains(c)) {
                keep.add(c);
            }
        }
        return keep;
    }


    /**
     * containsKeyword
     *
     * Checks whether a given keyword exists in the supplied phrase w/ restrictions specified by @{link #toKeywordSearchableString}
     *
     * @param phrase     The supplied phrase to search in
     * @param keyword    The supplied keyword to search on
     * @return           true if the phrase contains the supplied keyword, false otherwise
     */
    public static boolean containsKeyword(String phrase, String keyword) {
        // Both arguments must be non-null, since a null input makes toKeywordSearchableString
        // return null.
        List<String> ignored = ignoredCharactersForSearch(phrase);
        String searchablePhrase = toKeywordSearchableString(phrase, ignored);
        String searchableKeyword = toKeywordSearchableString(keyword, ignored);

        // True only if every space-separated token of the normalized phrase is a substring of the
        // normalized keyword. E.g. phrase "Café bar" and keyword "the cafe bar" gives true.
        // Repeated spaces yield empty tokens, which match anything.
        String[] splittedKeywords = searchablePhrase.split(" ");
        if(splittedKeywords.length > 0) {
            for(String spk : splittedKeywords) {
                if(!searchableKeyword.contains(spk)) {
                    // All content in spk must be in the search term to be considered a potential match
                    return false;
                }
            }

            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Determine whether the supplied string is empty (either null or blank once trimmed)
     *
     * @param s   The supplied string to probe
     * @return    true if the string is null or blank, false otherwise
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }


    public static String buildInitials(String name) {

        if (name == null) {
            return null;
        }

        // take only the part before @ (avoid cases like first @ lastname or first.last@domain.com)
        name = name.indexOf("@") >= 0 ? name.substring(0, name.indexOf("@")) : name;

        for (String s  : SEPARATORS_FOR_INITIALS) {
            String[] parts = name.split(s);
            if (parts.length > 1) {
                StringBuilder sb = new StringBuilder();
                for (String part : parts) {
                    if (!part.isEmpty()) {
                        sb.append(part.substring(0, 1));
                    }
                }
                return sb.toString().toUpperCase();
            }
        }

        if (!name.isEmpty()) {
            return name.substring(0, 1).toUpperCase();
        }
        return "";
    }


    /**
     * Get a lowercase letter from index, starting at 'a'
     * @param i index of the letter
     * @return the letter, clamped between 'a' and '{'
     */
    public static String getLetter(int i) {
        // E.g. 0 gives "a", 25 gives "z", 26 or more gives "{", and a negative index gives "a".
        int ret = 'a' + i;
        if (ret > '{') {
            ret = '{';
        }else if (ret < 'a') {
            ret = 'a';
        }
        return Character.toString((char)ret);
    }


    /**
     * Get a capitalized letter from index, starting at 'A'
     * @param i index of the letter
     * @return the letter, clamped between 'A' and '['
     */
    public static String getCapitalizedLetter(int i) {
        // E.g. 25 gives "Z", 26 or more gives "[", and a negative index gives "A".
        int ret = 'A' + i;
        if (ret > '[') {
            ret = '[';
        }else if (ret < 'A') {
            ret = 'A';
        }
        return Character.toString((char)ret);
    }

    /**
     * Shifts every char down by one. After each of the first n chars it inserts the matching char
     * of content.hashCode() in decimal, where n is the length of that decimal string, which may
     * start with '-'. E.g. "ab" has hash 3105 and gives "`3a1".
     */
    public static String simpleEncryptString(String content) {
        if (content == null) {
            return null;
        }

        StringBuilder encrypted = new StringBuilder();
        String hash = Integer.toString(content.hashCode());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            encrypted.append((char)(c - 1));
            if (i < hash.length()) {
                encrypted.append(hash.charAt(i));
            }
        }

        return encrypted.toString();
    }


    /**
     * Accepts "lat,lng" with optional signs and spaces around the comma. Magnitudes run 0–90 and
     * 0–180, and the bounds are allowed only with a zero fraction: "-90.0, 180" passes, "90.5,10"
     * fails. coords must be non-null.
     */
    public static boolean isValidCoordinates(String coords) {
        String lat = "([1-8]?\\d(\\.\\d+)?|90(\\.0+)?)";
        String lng = "(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?)";
        return coords.matches("^[-+]?" + lat + "\\s*,\\s*[-+]?" + lng + "$");
    }


    public static class Coordinates {
        public double latitude;
        public double longitude;
    }


    /**
     * Takes the first two numbers found as latitude, then longitude; missing ones stay 0.0. E.g.
     * "(48.85, 2.35)" gives 48.85 and 2.35, and "48" gives 48.0 and 0.0. A decimal comma splits a
     * number in two: "48,85" gives 48.0 and 85.0.
     */
    public static Coordinates extractCoordinates(String coordinates) {
        Coordinates extracted = new Coordinates();
        Matcher matcher = Pattern.compile("([-+]?[0-9]*\\.?[0-9]+)").matcher(coordinates);
        if (matcher.find()) {
            extracted.latitude = Double.parseDouble(matcher.group());
        }
        if (matcher.find()) {
            extracted.longitude = Double.parseDouble(matcher.group());
        }
        return extracted;
    }

   /**
    * With at most one comma, that comma is taken as the lat/lng separator and kept. With more,
    * only commas flanked by digits become dots, e.g. "(48,85, 2,35)" gives "48.85, 2.35".
    */
   public static String fixCoordinatesFormat(String coordinates) {
        // Remove parentheses and trim whitespace
        coordinates = coordinates.replaceAll("[()]", "").trim();

        // Check number of commas
        int numCommas = countCommas(coordinates);

        // If more than 1 comma, only convert commas between digits to dots
        if (numCommas > 1) {
            coordinates = coordinates.replaceAll("(?<=\\d),(?=\\d)", ".");
        }

        return coordinates;
    }

    public static int countCommas(String input) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == ',') {
                count++;
            }
        }
        return count;
    }

}
