/*
 * Tests RoleDefinition and the RoleResource and RoleEntitlement it holds, built from parsed JSON
 * maps and turned back with toMap, with no server involved.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RoleDefinitionTest {

    @Test
    public void mapFormCarriesResourcesAndEntitlements() throws Exception {
        // The resource list holds one string and the entitlement list holds the number 7; the
        // counts of 1 below expect both non-map entries to be dropped.
        String json = "{\"name\": \"Payroll\", \"attributes\": {\"owner\": \"spadmin\"}, \"resources\": [" +
            "{\"name\": \"LDAP\", \"instance\": \"east\", \"entitlements\": [{\"name\": \"memberOf\", \"values\": [\"a\", \"b\"]}, 7]}," +
            " \"not a resource\"]}";
        RoleDefinition def = new RoleDefinition((Map)JsonUtil.parse(json));
        assertEquals(1, def.getResources().size());
        RoleResource res = def.getResource("LDAP");
        assertEquals("east", res.getInstance());
        assertEquals(1, res.getEntitlements().size());
        // With values a and b, getValue is expected to give the first, a.
        assertEquals("a", res.get("memberOf").getValue());
        assertEquals("spadmin", def.getString("owner"));
        assertNull(def.getResource("AD"));

        // Rendering toMap as JSON and parsing it again must give an equal map, so the round trip
        // neither loses nor adds anything.
        RoleDefinition back = new RoleDefinition((Map)JsonUtil.parse(JsonUtil.render(def.toMap())));
        assertEquals(List.of("a", "b"), back.getResource("LDAP").get("memberOf").getValues());
        assertEquals(def.toMap(), back.toMap());
    }

    @Test
    public void emptyPartsAreLeftOut() {
        RoleDefinition def = new RoleDefinition();
        def.setName("Plain");
        def.setResources(List.of());
        // An empty resource list and unset attributes are expected to leave their keys out of
        // toMap rather than write empty values.
        assertFalse(def.toMap().containsKey(RoleDefinition.ATT_RESOURCES));
        assertFalse(def.toMap().containsKey(RoleDefinition.ATT_ATTRIBUTES));
        assertEquals(Map.of("name", "x"), new RoleResource(Map.of("name", "x", "entitlements", List.of())).toMap());

        RoleEntitlement ent = new RoleEntitlement();
        ent.setPermission(true);
        ent.setValue("v");
        // The permission flag set above is expected not to survive toMap, while the value does.
        RoleEntitlement back = new RoleEntitlement(ent.toMap());
        assertFalse(back.isPermission());
        assertEquals("v", back.getValue());
    }
}
