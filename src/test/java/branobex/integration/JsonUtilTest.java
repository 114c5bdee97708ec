package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonUtilTest {

    @Test
    public void mainRoundTripMatches() throws Exception {
        String out = TestServers.output(() -> JsonUtil.main(new String[0]));
        assertTrue(out, out.contains("JSON parsed:"));
        assertTrue(out, !out.contains("mismatch"));
    }

    @Test
    public void renderThenParseKeepsValues() throws Exception {
        Map map = new LinkedHashMap();
        map.put("text", "tab\tquote\"slash\\");
        map.put("list", Arrays.asList(42, 3000000000L, true, null));
        String json = JsonUtil.render(map);
        assertEquals("{\"text\" : \"tab\\tquote\\\"slash\\\\\", \"list\" : [42, 3000000000, true, null]}", json);

        Map back = (Map)JsonUtil.parse(json);
        assertEquals("tab\tquote\"slash\\", back.get("text"));
        assertEquals(Arrays.asList(42, 3000000000L, true, null), back.get("list"));
        assertEquals(Map.of("a\"b", 1), JsonUtil.parse(JsonUtil.render(Map.of("a\"b", 1))));
        assertEquals(Double.valueOf(0.1234567890123), JsonUtil.parse("0.1234567890123"));
        assertEquals(Long.valueOf(7), JsonUtil.parse("007"));
        assertNull(JsonUtil.parse("  "));
        assertNull(JsonUtil.parse(null));
        assertNull(JsonUtil.render(null));
        assertTrue(JsonUtil.render(new Date(0)).matches("\"\\d+/\\d+/\\d+ .*\""));
    }

    @Test
    public void controlCharactersAreDropped() throws Exception {
        assertEquals("\"ab\"", JsonUtil.render("a\u0001b"));
    }

    @Test
    public void badInputThrows() throws Exception {
        String[][] cases = {
            { "\"open", "Unterminated string" },
            { "\"a\\", "Unfinished escape sequence" },
            { "\"\\u0041\"", "Unable to parse escaped hex character" },
            { "[1 2]", "Array elements not delminted" },
            { "[1,", "Unterminated array" },
            { "{1 : 2}", "Object attribute name not a string" },
            { "{\"a\" 2}", "Missing attribute delimiter" },
            { "{\"a\"", "Untermated attribute" },
            { "{\"a\" : 1", "Unterminated object" },
            { "x", "Invalid number initial character" },
            { "1-2", "Invalid number" },
        };
        for (String[] c : cases) {
            try {
                JsonUtil.parse(c[0]);
                fail(c[0]);
            }
            catch (Exception e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
        try {
            JsonUtil.render(new ArrayList(List.of(new Object())));
            fail();
        }
        catch (Exception e) {
            assertEquals("Unable to render object of class: java.lang.Object", e.getMessage());
        }
    }
}
