/*
 * Gives IntegrationInterface a default body in which configure does nothing and every other
 * operation throws an Exception naming that operation, so a subclass overrides only the calls its
 * target system supports.
 */
package branobex.integration;

import java.util.List;
import java.util.Map;

public class AbstractIntegration implements IntegrationInterface {

	public AbstractIntegration() {
	}
	
	/**
	 * Ignores args, so a call with any map, or null, succeeds and stores nothing.
	 */
	public void configure(Map args) throws Exception {
	}

	public String ping() throws Exception {
		throw new Exception("ping: not implemented");		
	}
	
	public List listRoles() throws Exception {
		throw new Exception("listRoles: not implemented");		
	}
	
	public RequestResult addRole(RoleDefinition role) throws Exception {
		throw new Exception("addRole: not implemented");				
	}
	
	public RequestResult deleteRole(String id) throws Exception {
		throw new Exception("deleteRole: not implemented");		
	}
	
	public void provision(String nativeIdentity, ProvisioningPlan plan) throws Exception {
		throw new Exception("provision : not implemented");		
	}
	
	public RequestResult getRequestStatus(String requestId) throws Exception {
		throw new Exception("getRequestStatus: not implemented");		
	}

}
