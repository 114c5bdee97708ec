// Stand-in for the OIM client API's tcObjectOperationsIntf: only the methods that oim/ calls, answered by
// standin.InMemoryOIM. Not the vendor's interface.
package Thor.API.Operations;

import java.util.Map;

import Thor.API.tcResultSet;

public interface tcObjectOperationsIntf {
    tcResultSet findObjects(Map criteria) throws Exception;
    tcResultSet getProcessesForObject(long objectKey) throws Exception;
}
