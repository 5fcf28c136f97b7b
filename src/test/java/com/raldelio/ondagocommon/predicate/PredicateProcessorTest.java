/*
 * Exercises predicate trees that V2PredicateConverter builds from JSON. PredicateProcessor filters
 * maps with them, and the converter turns a tree back into JSON with the same structure. A
 * comparison value that cannot be read as a number fails to match rather than aborting the filter.
 */
package com.raldelio.ondagocommon.predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldelio.ondagocommon.datasource.converter.V2.V2PredicateConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Predicate;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class PredicateProcessorTest {

    /** type == "trail" AND NOT(level > "3") AND (region == "north" OR region == "east") */
    private static JSONMap predicateJson() {
        return new SimpleJSONMap(
                "operator", "and",
                "predicates", new SimpleJSONList(
                        new SimpleJSONMap("fieldName", "type", "operator", "equal", "value", "trail"),
                        new SimpleJSONMap("operator", "not", "predicates", new SimpleJSONList(
                                new SimpleJSONMap("fieldName", "level", "operator", "greater_than", "value", "3"))),
                        new SimpleJSONMap("operator", "or", "predicates", new SimpleJSONList(
                                new SimpleJSONMap("fieldName", "info.region", "operator", "equal", "value", "north"),
                                new SimpleJSONMap("fieldName", "info.region", "operator", "equal", "value", "east")))));
    }

    /**
     * Region sits in a nested map, so the predicate's 'info.region' field name is resolved through
     * the 'info' key, as the expected results require.
     */
    private static JSONMap object(String type, int level, String region) {
        return new SimpleJSONMap("type", type, "level", level, "info", new SimpleJSONMap("region", region));
    }

    @Test
    public void convertedPredicateTreeFiltersObjects() {
        Predicate predicate = new V2PredicateConverter().convert(predicateJson());
        JSONMap easyNorthTrail = object("trail", 2, "north");
        JSONMap hardNorthTrail = object("trail", 5, "north");
        JSONMap southTrail = object("trail", 1, "south");
        JSONMap eastPoi = object("poi", 1, "east");
        // Level 3 is the boundary: 3 > "3" is false, so the NOT branch holds and this object is
        // kept, which also shows the int field is compared numerically with the string value.
        JSONMap borderEastTrail = object("trail", 3, "east");

        // None of the calls used here needs the constructor argument, so null is passed.
        PredicateProcessor processor = new PredicateProcessor(null);
        List<JSONMap> kept = processor.process(predicate,
                Arrays.asList(easyNorthTrail, hardNorthTrail, southTrail, eastPoi, borderEastTrail));

        // Each dropped object fails one branch: level 5 is above 3, region south matches neither
        // OR branch, and type poi is not trail. Kept objects stay in input order.
        assertEquals(Arrays.asList(easyNorthTrail, borderEastTrail), kept);
        assertTrue(processor.isTrueForValue(predicate, easyNorthTrail));
        assertFalse(processor.isTrueForValue(predicate, hardNorthTrail));
    }

    @Test
    public void predicateTreeConvertsBackToTheSameJson() {
        V2PredicateConverter converter = new V2PredicateConverter();
        // Two convert overloads are used: JSON to Predicate, then Predicate back to JSON.
        JSONMap json = converter.convert(converter.convert(predicateJson()));

        assertEquals("and", json.getString("operator"));
        // Index 1 is the NOT node, the second child of the AND, so child order survives the round
        // trip.
        JSONMap not = json.getList("predicates").getMap(1);
        assertEquals("not", not.getString("operator"));
        JSONMap greater = not.getList("predicates").getMap(0);
        // The comparison value comes back as the string "3", not as a number.
        assertEquals(Arrays.asList("level", "greater_than", "3"),
                Arrays.asList(greater.getString("fieldName"), greater.getString("operator"), greater.getString("value")));
    }

    /** A comparison value that is not a number matches no numeric field instead of aborting the filter. */
    @Test
    public void nonNumericComparisonValueMatchesNoNumericField() {
        Predicate predicate = new V2PredicateConverter().convert(
                new SimpleJSONMap("fieldName", "level", "operator", "greater_than", "value", "hard"));
        List<JSONMap> kept = new PredicateProcessor(null).process(predicate,
                Arrays.asList(object("trail", 2, "north"), object("trail", 5, "east")));

        assertTrue(kept.isEmpty());
    }
}
