package com.zaltavik.models.graphics

import com.zaltavik.models.utils.kotlin.formatter.KotlinFormatter
import kotlinx.serialization.Serializable

/**
* Use RED, GREEN, BLUE and ALPHA values to represent a color.
* Used usually to convert css colors in a more usable way.
* Provides conversion methods.
* Default values are all 0 (fully transparent black).
*/
@Serializable
class Color(
    /**
    * Red value of a color (0 to 255)
    */
    var red: Int = 0,
    /**
    * Green value of a color (0 to 255)
    */
    var green: Int = 0,
    /**
    * Blue value of a color (0 to 255)
    */
    var blue: Int = 0,
    /**
    * Transparency of a color. (0 means fully transparent, 255 means opaque)
    */
    var alpha: Int = 0) {

    constructor(
        /**
        * css color such as "#FF00FF", or with alpha such as "#1233FF00"
        */
        cssColor: String,
        /**
        * specify if the css color has argb format or rgba if alpha is given.
        * structure of the css string will be changed accordingly if argb = false or = true
        * example : argb = true -> #AARRGGBB
         */
        argb: Boolean = false
    ) : this()  {
        // Delegates to the primary constructor so every component starts at 0 before the string is
        // parsed.
        cssStringToColor(cssColor, argb)
    }

    /**
    * converts css color to red green blue and alpha
    */
    private fun cssStringToColor(cssColor: String, argb: Boolean) {
        var couleur = if(cssColor.startsWith("#"))  cssColor.substring(1) else cssColor

        // Shorter than 6 hex digits: every component is 0
        if(couleur.length < 6) {
            red = 0
            blue = 0
            green = 0
            alpha = 0
            return
        }


        var R = ""
        var G = ""
        var B = ""
        var A = ""

        // The argb layout reads all eight digits as AARRGGBB, so it applies only to a full
        // eight-digit string.
        if(argb && couleur.length == 8) {
            A = couleur.substring(0, 2)

            R = couleur.substring(2, 4)
            G = couleur.substring(4, 6)
            B = couleur.substring(6, 8)
        } else {
            R = couleur.substring(0, 2)
            G = couleur.substring(2, 4)
            B = couleur.substring(4, 6)

            // Eight digits carry alpha. Seven digits read the last one as the low digit ("8"
            // becomes 0x08 = 8). Any other length is treated as opaque.
            if(couleur.length == 8)   {
                A = couleur.substring(6, 8)
            } else if(couleur.length == 7) {
                A = couleur.substring(6, 7)
                A = "0$A"
            } else {
                A = "FF"
            }
        }

        // toInt(16) throws NumberFormatException if a pair holds a non-hex character.
        red = R.toInt(16)
        green = G.toInt(16)
        blue = B.toInt(16)
        alpha = A.toInt(16)
    }

    /**
    * Returns string that represent RGB value (example #FFFFFF)
    */
    fun toRGBString() : String { return ("#" + numberToHexString(red) + numberToHexString(green) + numberToHexString(blue)).uppercase() }

    /**
    * Returns string that represent RGBA value (example #FFFFFFCC)
    */
    fun toRGBAString() : String { return ("#" + numberToHexString(red) + numberToHexString(green) + numberToHexString(blue) + numberToHexString(alpha)).uppercase() }

    /*
        Returns string that represent RGBA value in decimal.
        Will generate rgba(r, g, b, alpha).
     */
    fun toDecimalRGBAString(): String { return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")" }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("#").append(numberToHexString(red))
            .append(numberToHexString(green)).append(numberToHexString(blue))
        // Opaque colors print as #RRGGBB and others as #RRGGBBAA, so an alpha of 255 never appears
        // in the output.
        if(alpha < 255) {
            sb.append(numberToHexString(alpha))
        }
        var srep = sb.toString()
        srep = srep.uppercase()
        return srep
    }

    /**
    * Utility method to convert a int number to a two digit hex number
     */
    private fun numberToHexString(number: Int): String {
        // Pads to two digits, so 10 gives "a" and then "0a". Callers uppercase the result.
        var number = number.toString(16)
        if(number.length == 1) {
            number = "0$number"
        }
        return number
    }

    companion object {
        private const val serialVersionUID = 1L

        val CLEAR = Color(0, 0, 0, 0)

        /**
         * Black color.
         */
        val BLACK = Color("#000000")

        /**
         * WHITE color.
         */
        val WHITE = Color("#FFFFFF")

        /**
         * ORANGE color.
         */
        val ORANGE = Color("#FF9800")

        /**
         * BLUE color.
         */
        val BLUE = Color("#0000FF")

        /**
         * LIGHT_BLUE color.
         */
        val LIGHT_BLUE = Color("#85C1E9")

        /**
         * DARK_BLUE color.
         */
        val DARK_BLUE = Color("#224460")

        /**
         * RED color.
         */
        val RED = Color("#FF0000")

        /**
         * GREEN color.
         */
        val GREEN = Color("#009900")


        /**
         * usefull function to create a specific color for given words.
         * each words has it's own color
         * TODO use a real hashFunction
         */
        @Throws(Exception::class)
        fun generateColorFromWords(words: String?) : Color
        {
            // use the hashCode() from kotlin so it's use the platform implementation
            if(words == null) return Color("#FFFFFF");
            // Masking keeps the low 24 bits, so the result is always six hex digits and never
            // negative. For example, 0x12345678 gives "#345678". The same words always give the
            // same color, but different words can share one.
            val hashCode = KotlinFormatter.format("#%06X", (0xFFFFFF and words.hashCode()));

            // Six digits take the opaque branch, so alpha is 255.
            return Color(hashCode)
        }
    }
}
