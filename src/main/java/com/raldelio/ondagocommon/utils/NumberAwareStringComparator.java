package com.raldelio.ondagocommon.utils;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//This comparator takes in account the string numeric parts to order strings
//      E.g:
//        String Comparator Result
//        "2" "2"    0
//        "11" "12"    -1
//        "13" "2"    1
//        "1.1" "1.1"    0
//        "1.1" "1.2"    -1
//        "1.1" "1.11"    -1
//        "1.2" "1.11"    1
//        "1.11" "1.13"    -1
//        "1.13" "1.2"    1
//        "1.11" "2.11"    -1
//        "1.11" "2.1"    -1
//        "2.1" "1.11"    1
//        "20" "2.11"    1
public class NumberAwareStringComparator implements Comparator<CharSequence> {
    /**
     * Each find() yields a non-digit run followed by a digit run. Either group may be empty.
     */
    private final static Pattern PATTERN = Pattern.compile("(\\D*)(\\d*)");

    @Override
    public int compare(CharSequence left, CharSequence right) {
        // Nulls sort after every non-null value.
        if (left == null && right == null) {
            return 0;
        } else if (left == null && right != null) {
            return 1;
        } else if (left != null && right == null) {
            return -1;
        }
        // Pattern that will find all non-digit and digit segments of string.
        // Non-digit segments are compared in alphabetical order, while digit segments are compared in numerical order.
        Matcher l = PATTERN.matcher(left);
        Matcher r = PATTERN.matcher(right);
        while (l.find() && r.find()) {
            int nonDigitCompare = l.group(1).compareTo(r.group(1));
            if (nonDigitCompare != 0) {
                return nonDigitCompare;
            }
            // equal? then compare digits as numbers if some left.
            if (l.group(2).isEmpty()) {
                if(!r.group(2).isEmpty()) {
                    return -1;
                } else {
                    return 0;
                }
            }
            if(r.group(2).isEmpty()) {
                return 1;
            }
            // BigInteger avoids overflow on long digit runs. Leading zeros are ignored, so "a01"
            // equals "a1".
            int digitCompare = new BigInteger(l.group(2)).compareTo(new BigInteger(r.group(2)));
            if (digitCompare != 0) {
                return digitCompare;
            }
        }
        if (l.hitEnd() && r.hitEnd()) {
            // Everything equal
            return 0;
        } else if (l.hitEnd()) {
            return -1;
        } else {
            return 1;
        }
    }
}
