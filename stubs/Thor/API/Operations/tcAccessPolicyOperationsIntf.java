// Stand-in for the OIM client API's tcAccessPolicyOperationsIntf: only the methods that oim/ calls, answered by
// standin.InMemoryOIM. Not the vendor's interface.
package Thor.API.Operations;

import java.util.Map;

import Thor.API.tcResultSet;

public interface tcAccessPolicyOperationsIntf {
    tcResultSet getAssignableObjects() throws Exception;
}
