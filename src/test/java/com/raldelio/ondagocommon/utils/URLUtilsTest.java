/*
 * Checks URLUtils' query parsing. With true, extractParameters is expected to lowercase keys and
 * percent-decode values. It must keep keys in first-seen order and collect a repeated key's values
 * in order. A string that does not parse as a URL gives an empty map, and getUrlWithoutParams cuts
 * the query off.
 */
package com.raldelio.ondagocommon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class URLUtilsTest {
    @Test
    public void deepLinkParametersAreDecodedAndCollectedInOrder() {
        Map<String, List<String>> p = URLUtils.extractParameters(
                "https://links.example/customScreen?Provider=a%20b&ac=1&ac=2&flag", true);
        assertEquals(Arrays.asList("provider", "ac", "flag"), Arrays.asList(p.keySet().toArray()));
        assertEquals(Collections.singletonList("a b"), p.get("provider"));
        assertEquals(Arrays.asList("1", "2"), p.get("ac"));
        // A bare key with no '=' maps to a one-element list holding null, not to an empty list.
        assertEquals(Collections.singletonList(null), p.get("flag"));
    }

    @Test
    public void malformedUrlGivesNoParameters() {
        assertTrue(URLUtils.extractParameters("not a url?x=1").isEmpty());
        assertEquals("https://host.example/a/b", URLUtils.getUrlWithoutParams("https://host.example/a/b?x=1"));
    }
}
