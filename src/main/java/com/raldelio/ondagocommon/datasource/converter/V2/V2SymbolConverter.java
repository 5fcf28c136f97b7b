/*
 * Builds a display Symbol from a JSON map by reading its "symbol" name and resolving it to a glyph
 * through a fixed table. convert(JSONMap) reads the name through the inherited getString helper
 * and starts each result as a TRUE_TYPE_FONT symbol. It then either switches the result to
 * CUSTOM_IMAGE when an "icon" value exists, or looks the name up in one large string switch that
 * assigns a font file and a character. Names the table marks as shapes, and unrecognised names
 * that do not start with "uni", become VECTOR symbols; no font or character is set for them. The
 * font file names are public constants, so other code can refer to the same strings.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Symbol;

/**
 * Converter for the Symbol model, built on BaseConverter, whose getString helper supplies the
 * symbol name. It declares no instance fields of its own, and each call to convert builds a fresh
 * Symbol.
 */
public class V2SymbolConverter extends BaseConverter<Symbol> {

    /**
     * JSON key whose presence decides whether any Symbol is produced. Its string value is stored
     * on the Symbol and is also the lookup key for the glyph table below.
     */
    public static final String FIELD_SYMBOL = "symbol";

    /**
     * Font file names are passed unchanged to Symbol.setFont, so whatever renders the Symbol must
     * resolve these exact strings. FA_FONT and ION_FONT entries use escape characters, while
     * MGFA_FONT entries use single printable characters such as letters and brackets.
     */
    public static final String FA_FONT = "fontawesome-webfont.ttf";
    public static final String MGFA_FONT = "mg-fa.ttf";
    public static final String ION_FONT = "ionicons.ttf";
    /**
     * Used only by the default branch for names starting with "uni", never by a named case.
     */
    public static final String PRC_FONT = "prc.ttf";
    /**
     * Used only by the six cases "ais-1" to "ais-6", each mapped to its matching digit character.
     */
    public static final String DFO_FONT = "dfo.ttf";
    /**
     * Used by exactly two names, "question_mark" and "tie", both with an ordinary ASCII character
     * rather than an escape.
     */
    public static final String SC_FONT = "DejaVuSansCondensed.ttf";
    /**
     * Bold variant, used by a single case, "one_way_from_2".
     */
    public static final String SCB_FONT = "DejaVuSansCondensed-Bold.ttf";

    /**
     * Builds the Symbol in three steps: return early when the key is missing, set the default
     * type, then take either the custom-image path or the switch lookup. Each case sets a font and
     * a character, or only changes the type to VECTOR, and then breaks, so no case falls through
     * into another. Example: {"symbol": "anchor"} yields type TRUE_TYPE_FONT with font FA_FONT and
     * one escape character, while {"symbol": "circle"} yields type VECTOR with nothing else set
     * here.
     */
    @Override
    public Symbol convert(JSONMap jsonMap) {
        // A map without the key gives null rather than an empty Symbol, so callers must null-check
        // the result. An "icon" value alone never produces a Symbol, because this check comes
        // first.
        if (!jsonMap.hasField(FIELD_SYMBOL)) {
            return null;
        }
        // If getString returns the null default, that null is stored unchanged on the Symbol; only
        // the switch below substitutes an empty string for it.
        String symbolValue = getString(jsonMap, FIELD_SYMBOL, null);

        Symbol symbol = new Symbol();
        // The raw name is kept on every Symbol this method returns, whichever branch runs below,
        // including custom images and vector shapes.
        symbol.setSymbol(symbolValue);
        // TRUE_TYPE_FONT is set first as the default, so font cases only need to set a font and a
        // character; the icon branch, the shape cases and the fallback overwrite it afterwards. If
        // this line moved below the switch, every VECTOR and CUSTOM_IMAGE result would turn back
        // into a font symbol.
        symbol.setSymbolType(Symbol.SymbolType.TRUE_TYPE_FONT);
        // An "icon" value takes priority over the name: the switch is skipped entirely, so even a
        // known name such as "anchor" gets no glyph when an icon is also given.
        if (jsonMap.hasValue("icon")) {
            symbol.setSymbolType(Symbol.SymbolType.CUSTOM_IMAGE);
            // For custom images the icon string goes into the font property, and no character is
            // set on this path.
            symbol.setFont(jsonMap.getString("icon"));
        } else {
            // In Java a switch on a null String throws NullPointerException, so a null name is
            // replaced with the empty string. The empty string matches no case and reaches the
            // default branch, whose null check then sends it to VECTOR.
            switch (symbolValue == null ? "" : symbolValue) {
                // Matching uses String.equals, so names are case-sensitive and must match exactly.
                // "Anchor", or "anchor" with a leading space, falls to the default branch and
                // becomes a VECTOR symbol. The order of the cases has no effect on the result.
                case "happyface":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf3c6");
                    break;
                case "lightbulb-o":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0eb");
                    break;
                case "envelope":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0e0");
                    break;
                case "video-camera":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf03d");
                    break;
                // MGFA_FONT cases pick glyphs by plain letters and punctuation instead of escapes:
                // "box-opened" uses "P" here, and "box-closed" further down uses "O".
                case "box-opened":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("P");
                    break;
                case "volumeup":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf028");
                    break;
                case "check-circle":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf058");
                    break;
                case "linechart":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf492");
                    break;
                case "binoculars":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1e5");
                    break;
                case "barchart":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf2b5");
                    break;
                // Shape cases like this one only change the type to VECTOR and set neither font
                // nor character. That is the same result an unknown name gets in the default
                // branch, because none of these shape names start with "uni".
                case "arrow_side":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "basketft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf291");
                    break;
                case "ellipse":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "doublesound":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf2ac");
                    break;
                case "circleft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf111");
                    break;
                case "building":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1ad");
                    break;
                case "anchor":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf13d");
                    break;
                // The four boat variants map to consecutive letters "U" to "X" in MGFA_FONT, and
                // "car" and "car2" later take "Y" and "Z".
                case "boat-1":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("U");
                    break;
                case "boat-2":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("V");
                    break;
                case "boat-3":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("W");
                    break;
                case "boat-4":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("X");
                    break;
                case "bookdd":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf02d");
                    break;
                case "umbrella":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0e9");
                    break;
                case "camera":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf030");
                    break;
                case "evouala":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("F");
                    break;
                case "plane-upright":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("H");
                    break;
                case "circle":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "cleftf":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf296");
                    break;
                case "coffee":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0f4");
                    break;
                case "bullseye":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf140");
                    break;
                case "timerft":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf4b5");
                    break;
                case "location-arrow":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("I");
                    break;
                case "layersft":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf229");
                    break;
                case "arrow-up":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf062");
                    break;
                case "arrowsdd":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf047");
                    break;
                case "female":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf182");
                    break;
                case "folder":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf2e0");
                    break;
                case "question":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf128");
                    break;
                case "keywww":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf004");
                    break;
                case "laptop":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf109");
                    break;
                // The two golf-cart variants use consecutive letters "Q" and "R", and "golf-bag"
                // further down uses "S" in the same font.
                case "golf-cart-1":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("Q");
                    break;
                case "golf-cart-2":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("R");
                    break;
                case "marker":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf041");
                    break;
                // This case draws an ordinary question mark from SC_FONT. "question" above is a
                // different name, mapped to an FA_FONT escape character.
                case "question_mark":
                    symbol.setFont(SC_FONT);
                    symbol.setCharacter("?");
                    break;
                case "fire-extinguisher":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf134");
                    break;
                case "pencil":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf040");
                    break;
                case "usddollar":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf155");
                    break;
                case "shield":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf132");
                    break;
                case "spiner":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf201");
                    break;
                case "square":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "starft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf005");
                    break;
                case "subway":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf239");
                    break;
                case "target":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf192");
                    break;
                case "thermo":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf2c8");
                    break;
                case "tshirt":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf4f7");
                    break;
                case "paperdollar":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf316");
                    break;
                case "fioleft":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf3c5");
                    break;
                case "unlock":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf09c");
                    break;
                case "squareft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0c8");
                    break;
                case "wrench":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0ad");
                    break;
                case "asterix":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf069");
                    break;
                case "toggle-left":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf191");
                    break;
                case "piechart":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf2a5");
                    break;
                case "one_way_from_2":
                    symbol.setFont(SCB_FONT);
                    symbol.setCharacter("\u25ba");
                    break;
                // MGFA_FONT codes include lowercase letters as well: "van-topview" uses "c",
                // "car-topview" uses "b" and "drone" uses "a". A letter in a different case is
                // therefore a different entry.
                case "van-topview":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("c");
                    break;
                case "pinftino":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf3a3");
                    break;
                case "cloudmoon":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf40e");
                    break;
                case "cloudthft":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf4bd");
                    break;
                case "shopping":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf07a");
                    break;
                case "cargo-ship":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("h");
                    break;
                case "soccer-ball":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1e3");
                    break;
                case "bicycle":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf206");
                    break;
                case "circlearrow":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf364");
                    break;
                case "bed":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf236");
                    break;
                case "bus":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf207");
                    break;
                case "cab":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1ba");
                    break;
                case "car":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("Y");
                    break;
                case "dgp":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf154");
                    break;
                // Punctuation characters serve as glyph codes too: "gas" uses "[" here, and "bus2"
                // below uses "]" in MGFA_FONT.
                case "gas":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("[");
                    break;
                case "key":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf084");
                    break;
                case "paw":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1b0");
                    break;
                case "tag":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf02b");
                    break;
                // Second of the two SC_FONT cases, drawing the plain vertical bar character.
                case "tie":
                    symbol.setFont(SC_FONT);
                    symbol.setCharacter("|");
                    break;
                case "beer":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0fc");
                    break;
                case "bell":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0f3");
                    break;
                case "bolt":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0e7");
                    break;
                case "bus2":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("]");
                    break;
                case "car2":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("Z");
                    break;
                case "euro":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf153");
                    break;
                case "fire":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf06d");
                    break;
                case "flag":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf024");
                    break;
                case "home":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf015");
                    break;
                case "info":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf129");
                    break;
                case "leaf":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf06c");
                    break;
                case "link":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0c1");
                    break;
                case "lock":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf023");
                    break;
                case "male":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf183");
                    break;
                case "plug":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1e6");
                    break;
                case "plus":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf067");
                    break;
                case "snow":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf4ae");
                    break;
                case "thft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf00a");
                    break;
                case "tint":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf043");
                    break;
                case "tree":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1bb");
                    break;
                case "wifi":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1eb");
                    break;
                case "wine":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf4d1");
                    break;
                case "toggle-right":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf152");
                    break;
                // The names "ais-1" to "ais-6" map one-to-one onto the digits "1" to "6" in
                // DFO_FONT. A name such as "ais-7" has no case and becomes VECTOR through the
                // default branch.
                case "ais-1":
                    symbol.setFont(DFO_FONT);
                    symbol.setCharacter("1");
                    break;
                case "ais-2":
                    symbol.setFont(DFO_FONT);
                    symbol.setCharacter("2");
                    break;
                case "ais-3":
                    symbol.setFont(DFO_FONT);
                    symbol.setCharacter("3");
                    break;
                case "ais-4":
                    symbol.setFont(DFO_FONT);
                    symbol.setCharacter("4");
                    break;
                case "ais-5":
                    symbol.setFont(DFO_FONT);
                    symbol.setCharacter("5");
                    break;
                case "ais-6":
                    symbol.setFont(DFO_FONT);
                    symbol.setCharacter("6");
                    break;
                // Plain "arrow" is a VECTOR shape like "arrow_side", whereas "arrow-up" and
                // "location-arrow" are font glyphs.
                case "arrow":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "bagdd":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf290");
                    break;
                case "bugft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf188");
                    break;
                case "check":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf00c");
                    break;
                case "child":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1ae");
                    break;
                case "close":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf00d");
                    break;
                case "drone":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("a");
                    break;
                case "eyeft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf06e");
                    break;
                case "fire2":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf31a");
                    break;
                case "fire3":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf315");
                    break;
                case "gears":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf013");
                    break;
                case "minus":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf068");
                    break;
                case "music":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf001");
                    break;
                case "paint":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1fc");
                    break;
                case "phone":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf095");
                    break;
                case "pinft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf08d");
                    break;
                case "pizza":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf2a8");
                    break;
                case "plane":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf072");
                    break;
                case "glaceft":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf27d");
                    break;
                case "raine":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf495");
                    break;
                case "sheet":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf12e");
                    break;
                case "spoon":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1b1");
                    break;
                case "sunft":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf4b7");
                    break;
                case "train":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("T");
                    break;
                case "trash":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1f8");
                    break;
                case "truck":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0d1");
                    break;
                case "users":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0c0");
                    break;
                case "industry":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf275");
                    break;
                case "hastagft":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf292");
                    break;
                case "ship-arrow":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("g");
                    break;
                case "university":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf19c");
                    break;
                case "sign-out":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf08b");
                    break;
                case "crosshairs":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf05b");
                    break;
                // "star-vector" is a shape, unlike "starft", which takes an FA_FONT character.
                case "star-vector":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "carotte":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf470");
                    break;
                case "info-circle":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf05a");
                    break;
                case "graduation":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf19d");
                    break;
                case "car-topview":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("b");
                    break;
                case "circle-empty":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "mappine":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf276");
                    break;
                case "power-off":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf011");
                    break;
                case "cloudft":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf410");
                    break;
                case "comment":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf075");
                    break;
                case "microph":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf461");
                    break;
                case "recycle":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1b8");
                    break;
                case "cloudsun":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf476");
                    break;
                case "rectangle":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                // Same font and character as "exclamation-triangle" below, so both names draw the
                // same glyph.
                case "warning":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf071");
                    break;
                case "cutlery":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0f5");
                    break;
                case "gridcircle":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf450");
                    break;
                case "h-square":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0fd");
                    break;
                case "line-custom9":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "exclamation-triangle":
                    // This literal equals the value of FA_FONT, so the result matches the cases
                    // that use the constant.
                    symbol.setFont("fontawesome-webfont.ttf");
                    symbol.setCharacter("\uf071");
                    break;
                case "triangle":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "desktop":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf108");
                    break;
                case "riadoactif":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf2a4");
                    break;
                case "wheelchair":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf193");
                    break;
                case "database":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf1c0");
                    break;
                case "sadface":
                    symbol.setFont(ION_FONT);
                    symbol.setCharacter("\uf4d7");
                    break;
                case "square-empty":
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
                case "ambulance":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf0f9");
                    break;
                case "bookmark":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf02e");
                    break;
                case "flag-checkered":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf11e");
                    break;
                case "golf-bag":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("S");
                    break;
                case "box-closed":
                    symbol.setFont(MGFA_FONT);
                    symbol.setCharacter("O");
                    break;
                case "sign-in":
                    symbol.setFont(FA_FONT);
                    symbol.setCharacter("\uf090");
                    break;
                // Reached by each name that no case lists, including the empty string substituted
                // for a null name. Only names beginning with "uni" get a font here; all others end
                // up as VECTOR.
                default:
                    // "uniXXXX" names refer to a code point in the PRC font, passed on as an escape sequence
                    if (symbolValue != null && symbolValue.startsWith("uni")) {
                        // The type stays TRUE_TYPE_FONT from the earlier default, so these names
                        // render from PRC_FONT in the same way as the named glyph cases.
                        symbol.setFont(PRC_FONT);
                        // The result is plain text rather than a decoded character: "uniE001"
                        // becomes the six characters backslash, u, E, 0, 0, 1. The prefix check is
                        // case-sensitive, so "UniE001" goes to VECTOR instead.
                        symbol.setCharacter(symbolValue.replace("uni", "\\u"));
                        // This break ends the path for "uni" names. Without it, control would
                        // reach the next line and overwrite the type with VECTOR while leaving the
                        // PRC font and character set.
                        break;
                    }
                    // Any other unknown name, including the empty string, becomes a VECTOR symbol
                    // with no font or character set here. For example, "foo" gives type VECTOR and
                    // keeps "foo" as its name; unrecognised names raise no error.
                    symbol.setSymbolType(Symbol.SymbolType.VECTOR);
                    break;
            }
        }
        // Each returned Symbol has its name stored and a type set; the font and the character are
        // set only on the paths above that assign them.
        return symbol;
    }

    @Override
    public JSONMap convert(Symbol symbol) {
        return null;
    }
}
