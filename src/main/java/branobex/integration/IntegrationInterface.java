package branobex.integration;

import java.util.List;
import java.util.Map;

/**
 * Interface implemented by the customization classes
 * that provide actual integration services.
 * 
 */
public interface IntegrationInterface 
{
    public void configure(Map config) throws Exception;
    
    public String ping() throws Exception;
    
    public List listRoles() throws Exception;
    
    /**
     * The servlet calls this for POST /role with the parsed JSON object body.
     */
    public RequestResult addRole(RoleDefinition role) throws Exception;
    
    /**
     * 
     * @param name  A simple role name
     * @return If you can't delete a role, you should return
     * a RequestResult instead of throwing an exception.
     * @throws Exception
     */
    public RequestResult deleteRole(String name) throws Exception;

    /**
     * @param identity  IdentityIQ name of the identity
     * @param plan      Provisioning plan to execute.
     */
    public void provision(String identity, ProvisioningPlan plan)
        throws Exception;
    
    /**
     * The servlet passes a non-null ID from GET /request/{id}.
     */
    public RequestResult getRequestStatus(String requestId) throws Exception;
}
