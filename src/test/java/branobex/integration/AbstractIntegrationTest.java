/*
 * Checks that an AbstractIntegration subclass overriding only ping answers it and accepts
 * configure with null. A call it does not override, listRoles here, throws an exception whose
 * message names the method followed by "not implemented".
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AbstractIntegrationTest {

    @Test
    public void subclassesOverrideOnlyWhatTheySupport() throws Exception {
        IntegrationInterface handler = new AbstractIntegration() {
            public String ping() {
                return "up";
            }
        };
        handler.configure(null);
        assertEquals("up", handler.ping());
        try {
            handler.listRoles();
            fail();
        }
        catch (Exception e) {
            assertEquals("listRoles: not implemented", e.getMessage());
        }
    }
}
