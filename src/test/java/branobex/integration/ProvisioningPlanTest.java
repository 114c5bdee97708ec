/*
 * Parses a plan from JSON and sets results on one account and one attribute. It then renders and
 * re-parses the plan and checks that the identity, the native identity and both results survive,
 * and that the two map forms are equal.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProvisioningPlanTest {

    @Test
    public void mapFormCarriesResults() throws Exception {
        String json = "{\"identity\": \"bob\", \"accounts\": [{\"application\": \"LDAP\", \"operation\": \"Create\"," +
            " \"nativeIdentity\": \"bob1\", \"attributes\": [{\"name\": \"groups\", \"operation\": \"Add\", \"value\": [\"a\", \"b\"]}]}," +
            " \"not an account\"]}";
        ProvisioningPlan plan = new ProvisioningPlan((Map)JsonUtil.parse(json));
        // The string entry in accounts is dropped, which leaves one account.
        assertEquals(1, plan.getAccountRequests().size());
        ProvisioningPlan.AccountRequest account = (ProvisioningPlan.AccountRequest)plan.getAccountRequests().get(0);
        ProvisioningPlan.AttributeRequest att = (ProvisioningPlan.AttributeRequest)account.getAttributeRequests().get(0);
        assertEquals(List.of("a", "b"), att.getValue());
        assertNull(account.getResult());

        // One result holds only an error and the other only a success status, so both shapes have
        // to survive the round trip.
        RequestResult failed = new RequestResult();
        failed.addError("no such group");
        att.setResult(failed);
        RequestResult done = new RequestResult();
        done.setStatus(RequestResult.STATUS_SUCCESS);
        account.setResult(done);

        ProvisioningPlan back = new ProvisioningPlan((Map)JsonUtil.parse(JsonUtil.render(plan.toMap())));
        ProvisioningPlan.AccountRequest account2 = (ProvisioningPlan.AccountRequest)back.getAccountRequests().get(0);
        assertEquals("bob", back.getIdentity());
        assertEquals("bob1", account2.getNativeIdentity());
        assertEquals("success", account2.getResult().getStatus());
        ProvisioningPlan.AttributeRequest att2 = (ProvisioningPlan.AttributeRequest)account2.getAttributeRequests().get(0);
        assertEquals(List.of("no such group"), att2.getResult().getErrors());
        // Equal map forms show that the round trip neither lost nor added any key.
        assertEquals(plan.toMap(), back.toMap());
    }
}
