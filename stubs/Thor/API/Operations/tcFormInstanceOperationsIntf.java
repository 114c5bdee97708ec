// Stand-in for the OIM client API's tcFormInstanceOperationsIntf: only the methods that oim/ calls, answered by
// standin.InMemoryOIM. Not the vendor's interface.
package Thor.API.Operations;

import java.util.Map;

import Thor.API.tcResultSet;

public interface tcFormInstanceOperationsIntf {
    tcResultSet getProcessFormData(long processKey) throws Exception;
    void setProcessFormData(long processKey, Map values) throws Exception;
    long getProcessFormDefinitionKey(long processKey) throws Exception;
    int getProcessFormVersion(long processKey) throws Exception;
    tcResultSet getChildFormDefinition(long formKey, int version) throws Exception;
    tcResultSet getProcessFormChildData(long childFormKey, long processKey) throws Exception;
    long addProcessFormChildData(long childFormKey, long processKey, Map values) throws Exception;
    void removeProcessFormChildData(long childFormKey, long rowKey) throws Exception;
}
