package com.raldelio.ondagocommon.model;

/**
 * The symbol drawn for a map object: a character of a font, a vector, or a custom image (whose
 * name is then held as font).
 */
public class Symbol {

	public enum SymbolType {
		TRUE_TYPE_FONT, VECTOR, CUSTOM_IMAGE
	}

	private String symbol;
	private SymbolType symbolType;
	private String font;
	private String character;

	public Symbol() {}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public SymbolType getSymbolType() {
		return symbolType;
	}

	public void setSymbolType(SymbolType symbolType) {
		this.symbolType = symbolType;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

}
