package com.raldelio.ondagocommon.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * A color as red, green, blue and alpha components, each 0 to 255 (alpha 255 is opaque). Built
 * from css strings such as "#RRGGBB", "#RRGGBBAA" (or "#AARRGGBB" when argb is true),
 * "rgb(r,g,b)" and "rgba(r,g,b,a)".
 */
public class Color implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Color CLEAR = new Color(0, 0, 0, 0);
	public static final Color BLACK = new Color("#000000");
	public static final Color WHITE = new Color("#FFFFFF");
	public static final Color ORANGE = new Color("#FF9800");
	public static final Color BLUE = new Color("#0000FF");
	public static final Color LIGHT_BLUE = new Color("#85C1E9");
	public static final Color DARK_BLUE = new Color("#224460");
	public static final Color RED = new Color("#FF0000");
	public static final Color MAP_TILE_BACKGROUND = new Color("#F2EFE9");
	public static final Color BLUE_BUTTON_ENABLED = new Color("#147EFB");
	public static final Color BLUE_BUTTON_DISABLED = new Color("#147EFB66");

	private int red;
	private int green;
	private int blue;
	private int alpha;

	private Color(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * Same as Color(cssColor, false).
	 */
	public Color(String cssColor) {
		this(cssColor, false);
	}

	/**
	 * @param argb when true, an eight digit hex color is read as #AARRGGBB instead of #RRGGBBAA.
	 * A string that can't be read leaves every component at 0 (clear).
	 */
	public Color(String cssColor, boolean argb) {
		if (cssColor == null) {
			return;
		}
		String css = cssColor.trim();
		String lower = css.toLowerCase(Locale.US);
		if (lower.startsWith("rgb")) {
			parseDecimal(lower);
		} else {
			parseHex(css.startsWith("#") ? css.substring(1) : css, argb);
		}
	}

	private void parseHex(String hex, boolean argb) {
		try {
			if (hex.length() == 3) {
				red = Integer.parseInt(hex.substring(0, 1) + hex.substring(0, 1), 16);
				green = Integer.parseInt(hex.substring(1, 2) + hex.substring(1, 2), 16);
				blue = Integer.parseInt(hex.substring(2, 3) + hex.substring(2, 3), 16);
				alpha = 255;
			} else if (hex.length() == 6) {
				red = Integer.parseInt(hex.substring(0, 2), 16);
				green = Integer.parseInt(hex.substring(2, 4), 16);
				blue = Integer.parseInt(hex.substring(4, 6), 16);
				alpha = 255;
			} else if (hex.length() == 8) {
				int offset = argb ? 2 : 0;
				red = Integer.parseInt(hex.substring(offset, offset + 2), 16);
				green = Integer.parseInt(hex.substring(offset + 2, offset + 4), 16);
				blue = Integer.parseInt(hex.substring(offset + 4, offset + 6), 16);
				alpha = argb ? Integer.parseInt(hex.substring(0, 2), 16) : Integer.parseInt(hex.substring(6, 8), 16);
			}
		} catch (NumberFormatException e) {
			red = green = blue = alpha = 0;
		}
	}

	/**
	 * Reads "rgb(r,g,b)" or "rgba(r,g,b,a)"; an alpha written with a decimal point (0 to 1) is
	 * scaled to 0 to 255, a whole number is taken as 0 to 255.
	 */
	private void parseDecimal(String css) {
		int open = css.indexOf('(');
		int close = css.indexOf(')');
		if (open < 0 || close < open) {
			return;
		}
		String[] parts = css.substring(open + 1, close).split(",");
		if (parts.length < 3) {
			return;
		}
		try {
			red = clamp(Math.round(Float.parseFloat(parts[0].trim())));
			green = clamp(Math.round(Float.parseFloat(parts[1].trim())));
			blue = clamp(Math.round(Float.parseFloat(parts[2].trim())));
			alpha = 255;
			if (parts.length > 3) {
				String a = parts[3].trim();
				alpha = a.contains(".") ? clamp(Math.round(Float.parseFloat(a) * 255)) : clamp(Integer.parseInt(a));
			}
		} catch (NumberFormatException e) {
			red = green = blue = alpha = 0;
		}
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getAlpha() {
		return alpha;
	}

	/**
	 * @return "#RRGGBB", upper case.
	 */
	public String toRGBString() {
		return "#" + toHex(red) + toHex(green) + toHex(blue);
	}

	/**
	 * @return "#RRGGBBAA", upper case.
	 */
	public String toRGBAString() {
		return "#" + toHex(red) + toHex(green) + toHex(blue) + toHex(alpha);
	}

	/**
	 * @return "rgba(r,g,b,alpha)" with each component in decimal, 0 to 255.
	 */
	public String toDecimalRGBAString() {
		return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
	}

	private static String toHex(int value) {
		return String.format(Locale.US, "%02X", value & 0xFF);
	}

	/**
	 * The same words always give the same opaque color, taken from the low 24 bits of their hash.
	 * Null gives white.
	 */
	public static Color generateColorFromWords(String words) {
		if (words == null) {
			return new Color("#FFFFFF");
		}
		return new Color(String.format(Locale.US, "#%06X", 0xFFFFFF & words.hashCode()));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + alpha;
		result = prime * result + blue;
		result = prime * result + green;
		result = prime * result + red;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Color other = (Color) obj;
		return alpha == other.alpha && blue == other.blue && green == other.green && red == other.red;
	}

	/**
	 * "#RRGGBB" for an opaque color, "#RRGGBBAA" otherwise.
	 */
	@Override
	public String toString() {
		return alpha < 255 ? toRGBAString() : toRGBString();
	}

}
