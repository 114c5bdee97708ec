// Stand-in for the OIM client API's tcGroupOperationsIntf: only the methods that oim/ calls, answered by
// standin.InMemoryOIM. Not the vendor's interface.
package Thor.API.Operations;

import java.util.Map;

import Thor.API.tcResultSet;

public interface tcGroupOperationsIntf {
    tcResultSet findGroups(Map criteria) throws Exception;
    void addMemberUser(long groupKey, long userKey) throws Exception;
    void removeMemberUser(long groupKey, long userKey) throws Exception;
}
