/*
 * Formats a float with exactly decimalPoints digits after the point by cutting, not rounding, the
 * text from Float.toString, and pads with zeros when digits are short.
 */
package com.raldelio.ondagocommon.utils;

import java.math.BigDecimal;

public class FormatUtils
{
    public static String fastFormat(float value, int decimalPoints)
    {
        String stringValue = Float.toString(value);
        if(stringValue.indexOf('E') >= 0)
        {
            // Exponent text such as "1.0E-5" becomes "0.000010", so the point search below works.
            stringValue = new BigDecimal(stringValue).toPlainString();
        }
        int decimalPointIndex = stringValue.indexOf(".");
        if(decimalPointIndex >= 0)
        {
            int endIndex = decimalPointIndex + decimalPoints;
            // Example: 3.14159f with 2 gives index 1 and endIndex 3, so the result is "3.14".
            if(endIndex < stringValue.length())
            {
                return stringValue.substring(0, endIndex + 1);
            }
            else
            {
                // Example: 2.5f with 3 has one digit after the point, so 2 zeros are added, giving
                // "2.500".
                int nbZerosToAdd = decimalPoints - (stringValue.length() - (decimalPointIndex + 1));
                return padString(stringValue, nbZerosToAdd);
            }
        }
        else
        {
            // Reached when the text has no '.', as for NaN, Infinity and large whole values written out in full.
            return padString(stringValue + ".", decimalPoints);
        }
    }

    private static String padString(String str, int nbZeros)
    {
        for(int i = 0; i < nbZeros; i++)
        {
            str = str + "0";
        }

        return str;
    }
}
