// Stand-in for the OIM client API's tcFormDefinitionOperationsIntf: only the methods that oim/ calls, answered by
// standin.InMemoryOIM. Not the vendor's interface.
package Thor.API.Operations;

import java.util.Map;

import Thor.API.tcResultSet;

public interface tcFormDefinitionOperationsIntf {
    tcResultSet findForms(Map criteria) throws Exception;
    tcResultSet getFormVersions(long formKey) throws Exception;
    tcResultSet getFormFields(long formKey, int version) throws Exception;
}
