/*
 * Turns one OSRM route step into a readable sentence using a per-language instruction dictionary.
 * The constructor picks the French or English dictionary and narrows it to the section of the
 * requested version when there is one. compile then picks an instruction map by travel mode, or by
 * maneuver type and modifier, and narrows it further for lanes and for rotaries and roundabouts.
 * It then chooses a template by which of destinations, exits and way name the step has, and fills
 * the template's tokens. The token values come from the private helpers, which read the
 * "constants" tables, and tokenize does the substitution and the clean-up of spacing and capitals.
 */
package com.raldelio.ondagocommon.osrm;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the steps of an OSRM route into text instructions, e.g. "Turn left onto Main Street", using
 * the instruction dictionaries of the OSRM text instructions format (one per language, given by
 * {@link TextInstructionsResources}; the part of the given version, e.g. "v5", is used).
 */
public class TextInstructions {

    /**
     * Group 1 is the token name and group 2 an optional ":grammar" suffix; tokenize only reads
     * group 1, so "{way_name:article}" is filled like "{way_name}".
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{(\\w+)(?::(\\w+))?\\}");

    private final JSONMap instructions;
    private final boolean capitalizeFirstLetter;

    /**
     * @param language "fr" for French, any other language gives English
     * @param version  the version of the dictionaries to use, e.g. "v5"
     */
    public TextInstructions(String language, String version, TextInstructionsResources resources) {
        // The language test is a case-insensitive prefix match: "fr", "FR" and "fr-CA" all select
        // the French dictionary, while null or any other value gives English.
        JSONMap dictionary = language != null && language.toLowerCase().startsWith("fr") ? resources.fr() : resources.en();
        JSONMap versionInstructions = dictionary != null ? dictionary.getMap(version) : null;
        // When the dictionary has no map under the version key, the whole dictionary serves as the
        // instruction set; instructions is null only when the chosen dictionary is null, and
        // compile then returns "".
        this.instructions = versionInstructions != null ? versionInstructions : dictionary;
        JSONMap meta = dictionary != null ? dictionary.getMap("meta") : null;
        // Capitalization is on unless the dictionary's meta section explicitly sets
        // capitalizeFirstLetter to false; a missing meta section also keeps it on.
        this.capitalizeFirstLetter = meta == null || meta.getOptBoolean("capitalizeFirstLetter", true);
    }

    /**
     * @param step       a step of a leg of an OSRM route
     * @param includeRef true to give the reference of the way with its name, e.g. "Main Street (A 1)"
     * @return the instruction of the step, an empty string if the step has no maneuver
     */
    public String compile(JSONMap step, boolean includeRef) {
        if (instructions == null || step == null) {
            return "";
        }
        JSONMap maneuver = step.getMap("maneuver");
        if (maneuver == null) {
            return "";
        }
        String type = maneuver.getString("type");
        String modifier = maneuver.getString("modifier");
        String mode = step.getString("mode");
        if (type == null) {
            return "";
        }
        if (!(instructions.get(type) instanceof JSONMap)) {
            // unknown types are treated as turns
            type = "turn";
        }

        // the instruction object: by mode, else by type and modifier
        Object instructionObject;
        JSONMap modes = instructions.getMap("modes");
        JSONMap typeInstructions = instructions.getMap(type);
        // A map for the step's travel mode overrides type and modifier entirely; for example, a
        // step whose mode has its own entry under "modes" uses that entry whatever its maneuver
        // type.
        if (mode != null && modes != null && modes.get(mode) instanceof JSONMap) {
            instructionObject = modes.get(mode);
        } else {
            String drivingSide = step.getString("driving_side");
            // An off ramp whose modifier already names the driving side, e.g. modifier "slight
            // right" with driving_side "right", skips the modifier entry and uses the type's
            // "default" template.
            boolean omitSide = "off ramp".equals(type) && modifier != null && drivingSide != null && modifier.contains(drivingSide);
            if (modifier != null && typeInstructions.get(modifier) instanceof JSONMap && !omitSide) {
                instructionObject = typeInstructions.get(modifier);
            } else {
                instructionObject = typeInstructions.get("default");
            }
        }
        // A missing or non-map entry gives an empty instruction instead of an exception.
        if (!(instructionObject instanceof JSONMap)) {
            return "";
        }
        JSONMap instructionMap = (JSONMap) instructionObject;

        // special cases
        String laneInstruction = null;
        Integer exit = maneuver.getInt("exit");
        String rotaryName = step.getString("rotary_name");
        // For "use lane", the lane pattern from laneConfig (e.g. "xo") is the key of a phrase in
        // constants.lanes. When no phrase matches and the type has a "no_lanes" map, that map's
        // templates are used instead.
        if ("use lane".equals(type)) {
            JSONMap lanes = constants().getMap("lanes");
            String laneConfig = laneConfig(step);
            laneInstruction = lanes != null && laneConfig != null ? lanes.getString(laneConfig) : null;
            if (laneInstruction == null && typeInstructions.getMap("no_lanes") != null) {
                instructionMap = typeInstructions.getMap("no_lanes");
            }
        } else if ("rotary".equals(type) || "roundabout".equals(type)) {
            JSONMap chosen;
            // For rotaries and roundabouts the preference is name with exit number, then name
            // alone, then exit number alone, then "default". If the chosen key is missing, the map
            // picked above is kept.
            if (rotaryName != null && exit != null && instructionMap.getMap("name_exit") != null) {
                chosen = instructionMap.getMap("name_exit");
            } else if (rotaryName != null && instructionMap.getMap("name") != null) {
                chosen = instructionMap.getMap("name");
            } else if (exit != null && instructionMap.getMap("exit") != null) {
                chosen = instructionMap.getMap("exit");
            } else {
                chosen = instructionMap.getMap("default");
            }
            if (chosen != null) {
                instructionMap = chosen;
            }
        }

        String wayName = getWayName(step, includeRef);
        String destinations = step.getString("destinations");
        String exits = step.getString("exits");

        // destination takes precedence over name
        String instruction;
        // The template is chosen in this order: exit with destination, destination, exit, way
        // name, then "default". For example, a step with destinations but no exits uses
        // "destination" when the map has it.
        if (destinations != null && exits != null && instructionMap.getString("exit_destination") != null) {
            instruction = instructionMap.getString("exit_destination");
        } else if (destinations != null && instructionMap.getString("destination") != null) {
            instruction = instructionMap.getString("destination");
        } else if (exits != null && instructionMap.getString("exit") != null) {
            instruction = instructionMap.getString("exit");
        } else if (!wayName.isEmpty() && instructionMap.getString("name") != null) {
            instruction = instructionMap.getString("name");
        } else {
            instruction = instructionMap.getString("default");
        }
        if (instruction == null) {
            return "";
        }

        String firstDestination = "";
        if (destinations != null) {
            // Only the first reference and first destination are kept. For example, "A 7, A 8:
            // Lyon, Marseille" gives "A 7: Lyon". A string without ": ", such as "Lyon,
            // Marseille", has only the reference part and gives "Lyon", and ": Lyon" gives "Lyon".
            String[] parts = destinations.split(": ");
            String destinationRef = parts[0].split(",")[0];
            String destination = parts.length > 1 ? parts[1].split(",")[0] : null;
            if (destination != null && !destinationRef.isEmpty()) {
                firstDestination = destinationRef + ": " + destination;
            } else if (!destinationRef.isEmpty()) {
                firstDestination = destinationRef;
            } else if (destination != null) {
                firstDestination = destination;
            }
        }

        Map<String, String> tokens = new HashMap<>();
        tokens.put("way_name", wayName);
        tokens.put("destination", firstDestination);
        // Only the first of the ";"-separated exits is used. A maneuver without an exit count is
        // ordinalized as 1, and a missing ordinal gives "".
        tokens.put("exit", exits != null ? exits.split(";")[0] : "");
        tokens.put("exit_number", ordinalize(exit != null ? exit : 1));
        // rotary_name, lane_instruction and modifier may be null here; tokenize replaces null
        // values with "".
        tokens.put("rotary_name", rotaryName);
        tokens.put("lane_instruction", laneInstruction);
        JSONMap modifiers = constants().getMap("modifier");
        tokens.put("modifier", modifiers != null && modifier != null ? modifiers.getString(modifier) : null);
        tokens.put("direction", directionFromDegree(maneuver.getDouble("bearing_after")));
        tokens.put("nth", "");
        return tokenize(instruction, tokens);
    }

    /**
     * The lanes, modifier, ordinalize and direction tables are read from "constants" when it
     * exists, otherwise from the top level of the instruction set.
     */
    private JSONMap constants() {
        JSONMap constants = instructions.getMap("constants");
        return constants != null ? constants : instructions;
    }

    /**
     * The name of the way, with its reference (the first one) when asked and different from the name.
     */
    private String getWayName(JSONMap step, boolean includeRef) {
        String name = step.getString("name");
        String ref = step.getString("ref");
        if (name == null) {
            name = "";
        }
        if (ref != null) {
            ref = ref.split(";")[0];
        } else {
            ref = "";
        }
        // A name equal to the reference is dropped so the reference is not shown twice; in that
        // case the reference alone is returned.
        if (name.equals(ref)) {
            name = "";
        }
        if (!ref.isEmpty()) {
            // Example: name "Main Street (A 1)" and ref "A 1;A 2" give ref "A 1" and name "Main
            // Street", which becomes "Main Street (A 1)" when includeRef is true and "Main Street"
            // when it is false. With neither name nor ref, the result is "".
            name = name.replace(" (" + ref + ")", "");
        }
        if (!name.isEmpty() && !ref.isEmpty()) {
            return includeRef ? name + " (" + ref + ")" : name;
        } else if (!ref.isEmpty()) {
            return ref;
        }
        return name;
    }

    /**
     * The lanes of the first intersection, grouped: "o" for a run of valid lanes, "x" for a run of
     * invalid ones, e.g. "xo" when the right lanes are the valid ones.
     */
    private String laneConfig(JSONMap step) {
        JSONList intersections = step.getList("intersections");
        if (intersections == null || intersections.size() == 0 || intersections.getMap(0) == null) {
            return null;
        }
        JSONList lanes = intersections.getMap(0).getList("lanes");
        if (lanes == null) {
            return null;
        }
        StringBuilder config = new StringBuilder();
        // Runs of lanes with the same validity collapse to one letter; for example, valid flags
        // false, false, true, true give "xo". A null lane or a lane without "valid" counts as
        // invalid, and an empty lane list gives "", which is still looked up as a key.
        Boolean currentLaneValidity = null;
        for (int i = 0; i < lanes.size(); i++) {
            JSONMap lane = lanes.getMap(i);
            boolean valid = lane != null && lane.getOptBoolean("valid", false);
            if (currentLaneValidity == null || currentLaneValidity != valid) {
                config.append(valid ? "o" : "x");
                currentLaneValidity = valid;
            }
        }
        return config.toString();
    }

    private String ordinalize(int number) {
        JSONMap ordinalize = constants().getMap("ordinalize");
        // The ordinal is looked up by the number's decimal string, e.g. 3 is looked up under the
        // key "3".
        String ordinal = ordinalize != null ? ordinalize.getString(String.valueOf(number)) : null;
        return ordinal != null ? ordinal : "";
    }

    private String directionFromDegree(Double degree) {
        JSONMap directions = constants().getMap("direction");
        if (degree == null || directions == null) {
            return "";
        }
        String direction;
        // North covers 0 to 20 and 340 to 360 degrees, and each cardinal sector is 40 degrees wide
        // with closed bounds. The diagonal sectors are the open 50-degree ranges between them,
        // e.g. 45 gives northeast and 110 gives east. Negative values, values over 360 and NaN
        // give "".
        if (degree >= 0 && degree <= 20) {
            direction = "north";
        } else if (degree > 20 && degree < 70) {
            direction = "northeast";
        } else if (degree >= 70 && degree <= 110) {
            direction = "east";
        } else if (degree > 110 && degree < 160) {
            direction = "southeast";
        } else if (degree >= 160 && degree <= 200) {
            direction = "south";
        } else if (degree > 200 && degree < 250) {
            direction = "southwest";
        } else if (degree >= 250 && degree <= 290) {
            direction = "west";
        } else if (degree > 290 && degree < 340) {
            direction = "northwest";
        } else if (degree >= 340 && degree <= 360) {
            direction = "north";
        } else {
            return "";
        }
        String value = directions.getString(direction);
        return value != null ? value : "";
    }

    /**
     * Replaces the {token} and {token:grammar} parts of the instruction; unknown or empty tokens
     * give nothing. Double spaces left by empty tokens are removed.
     */
    private String tokenize(String instruction, Map<String, String> tokens) {
        Matcher matcher = TOKEN_PATTERN.matcher(instruction);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = tokens.get(matcher.group(1));
            if (value == null) {
                value = "";
            }
            // quoteReplacement makes a "$" or "\" in a way name appear as text instead of being
            // read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        // Collapsing spaces removes the gap left by an empty token; for example, "Turn {modifier}
        // onto {way_name}" with an empty modifier becomes "Turn onto X".
        String output = result.toString().replaceAll(" {2,}", " ").trim();
        if (capitalizeFirstLetter && !output.isEmpty()) {
            output = output.substring(0, 1).toUpperCase() + output.substring(1);
        }
        return output;
    }
}
