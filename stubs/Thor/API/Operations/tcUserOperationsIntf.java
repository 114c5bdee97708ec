// Stand-in for the OIM client API's tcUserOperationsIntf: only the methods that oim/ calls, answered by
// standin.InMemoryOIM. Not the vendor's interface.
package Thor.API.Operations;

import java.util.Map;

import Thor.API.tcResultSet;

public interface tcUserOperationsIntf {
    tcResultSet findUsers(Map criteria) throws Exception;
    tcResultSet findAllUsers(Map criteria) throws Exception;
    tcResultSet getActiveUsers(Map criteria) throws Exception;
    long createUser(Map attributes) throws Exception;
    void updateUser(tcResultSet user, Map attributes) throws Exception;
    void deleteUser(long userKey) throws Exception;
    void disableUser(long userKey) throws Exception;
    void enableUser(long userKey) throws Exception;
    void unlockUsers(long[] userKeys) throws Exception;
    tcResultSet getGroups(long userKey) throws Exception;
    tcResultSet getObjects(long userKey) throws Exception;
    long provisionObject(long userKey, long objectKey) throws Exception;
    void revokeObject(long userKey, long instanceKey) throws Exception;
    void enableAppForUser(long userKey, long instanceKey) throws Exception;
    void disableAppForUser(long userKey, long instanceKey) throws Exception;
}
