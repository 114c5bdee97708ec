/*
 * Applies provisioning plans to an OIM instance and reads OIM users back, using the Thor API
 * operation objects supplied by an OIMContext. provision finds the user's key and, if no user
 * exists, creates one from an "OIM" Create account request. It then hands every account request to
 * handleAccountRequest. That method sends requests for the OIM application to provisionUser, which
 * updates the user and groups, and all other requests to provisionResource. provisionResource
 * finds the user's object for the resource through findObject and writes process form fields and
 * child table rows. The _result field is shared state: each step records its status, errors or
 * warnings there and attaches it to the account request. handleAccountRequest swaps in a fresh
 * instance once _result has been used. On the read side, getUser builds a map of attributes,
 * groups and resource accounts, with child rows packed into delimited strings, and renderUser
 * produces text lines for display.
 */
package branobex.integration.oim;

import Thor.API.Exceptions.tcVersionNotFoundException;
import Thor.API.Operations.tcFormDefinitionOperationsIntf;
import Thor.API.Operations.tcFormInstanceOperationsIntf;
import Thor.API.Operations.tcUserOperationsIntf;
import Thor.API.tcResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.integration.JsonUtil;
import branobex.integration.ProvisioningPlan;
import branobex.integration.RequestResult;

/**
 * Class to manage query or update users in the OIM instance to which the
 * OIMContext is connected.
 */
@SuppressWarnings("unchecked")
public class UserManager {

	// ----------------------- Local 'final' variables

	private static Log log = LogFactory.getLog(UserManager.class);

	/**
	 * Column names read from the rows returned by getChildFormDefinition in getUser and
	 * renderUser: each child form's table name, definition key and version.
	 */
	public static final String CHILD_FORM_NAME_METACODE = "Structure Utility.Table Name";
	public static final String CHILD_FORM_DEFINITION_KEY_METACODE = "Structure Utility.Child Tables.Child Key";
	public static final String CHILD_FORM_VERSION_METACODE = "Structure Utility.Child Tables.Child Version";

	// Attribute Names
	public static final String ATT_FIRSTNAME  = "firstName";
	public static final String ATT_MIDDLENAME = "middleName";
	public static final String ATT_LASTNAME   = "lastName";
	public static final String ATT_EMAIL      = "email";

	/**
	 * List of built-in OIM user attributes.
	 */
	private static final String[] builtinAttr = {
		"Users.User ID",
		"Users.Key",
		"Users.First Name",
		"Users.Middle Name",
		"Users.Last Name",
		"Users.Manager Key",
		"Users.Manager Login",
		"Users.Manager First Name",
		"Users.Manager Last Name",
		"Users.Email",
		"Users.Creation Date",
		"Organizations.Organization Name",
		"Users.Xellerate Type",
		"Users.Note",
		"Users.Role",
		"Users.Status",
		"Users.Disable User",
		"Users.Lock User",
		"Users.Start Date",
		"Users.End Date",
		"Users.Provisioning Date",
		"Users.Provisioned Date",
		"Users.Deprovisioning Date",
		"Users.Deprovisioned Date",
	};

    private static final List builtInAttrList = new ArrayList(Arrays.asList(builtinAttr));

	/**
	 * Built-in OIM attribute names.
	 */
	public static final String OIM_FIRSTNAME = "Users.First Name";
	public static final String OIM_MIDDLENAME = "Users.Middle Name";
	public static final String OIM_LASTNAME = "Users.Last Name";
	public static final String OIM_EMAIL = "Users.Email";
	/**
	 * Attribute name that marks group membership: doUserCreate leaves it out, provision looks for
	 * it to decide on a follow-up modify, and doUserModify sends it to GroupManager.
	 */
	public static final String OIM_GROUPNAME = "Groups.Group Name";
	/**
	 * Application name, compared ignoring case, whose account requests act on the OIM user itself
	 * rather than on a provisioned resource object.
	 */
	public static final String OIM_APPLICATION_NAME = "OIM";

	// -------------------- Instance Variables

    /** 
	 * OIMContext object
	 */
    OIMContext _context;

	// Save a request result for later.
	RequestResult _result = null;
    
    // -------------------- Public Methods

    public UserManager(OIMContext context) {
    	// Every method asks this context for its operations objects at the moment of use; none are
    	// kept in fields here.
    	_context = context;
    }
    
    public String ltoa(long l) {
    	return Long.toString(l);
    }
    
    /**
     * Turns a value into a List. A List is returned as the same object, any other Collection is
     * copied into a new ArrayList, any other non-null object becomes a one-element list, and null
     * stays null.
     */
    private List listify(Object o) {
    	List values = null;
    	if (o instanceof List)
    		values = (List)o;
    	else if (o instanceof Collection)
    		values = new ArrayList((Collection)o);
    	else if (o != null) {
    		values = new ArrayList();
    		values.add(o);
    	}
    	return values;
    }
    
    /**
     * Used by doUserCreate so createUser receives string values; a null value stays null instead
     * of becoming the text "null".
     */
    private String stringify(Object o) {
    	return (o != null) ? o.toString() : null;
    }
    
	/**
	 * This method interrogates the specified object to get the native
	 * identity field and checks whether it matches the given id.
	 */
	private boolean hasAccountId(tcResultSet objects, 
					String identityAttribute, String id) throws Exception {

		long processKey;
		String value;
		boolean match;

		match = false;
        // Reads the process key from the row the caller has positioned on. The identity value
        // comes from the first row of that process form.
        processKey = objects.getLongValue("Process Instance.Key");
		value = getProcessField(processKey, identityAttribute);
		// A missing form value never matches, so an object whose identity field is empty is never
		// taken for the requested account.
		if ((value != null) && (value.equals(id)))
			match = true;

		return match;
	}

    /**
     * Overload for a user-object row: it takes the process instance key from the current row and
     * reads the field from that process form. getAccountId relies on it.
     */
    private String getProcessField(tcResultSet objects, String field) 
    	throws Exception { 

    	String value;
        long processKey;
    
    	value = null;
        processKey = objects.getLongValue("Process Instance.Key");
        value = getProcessField(processKey, field);
    
        return value;
    }

	/**
	 * Overload that looks the field up by the form field's name.
	 */
	private String getProcessField(long processKey, OIMContext.FormField field)
		throws Exception {

		return getProcessField(processKey, field.name);
	}

    /**
     * Returns the named column from the first row of the process form. It returns null when the
     * form has no rows, and getString also turns an empty string into null.
     */
    private String getProcessField(long processKey, String name) 
    	throws Exception { 

    	String value;
    	tcResultSet formData;
    	tcFormInstanceOperationsIntf formOps;
    
    	value = null;
        formOps = _context.getFormOperations();
        formData = formOps.getProcessFormData(processKey);

        // Read the field from the first form row
        if (formData.getRowCount() > 0) {
        	// Only row 0 is read; any further rows of the process form are ignored here.
        	formData.goToRow(0);
        	value = getString(formData, name);
        }

        return value;
    }
    
	/**
	 * Scans every object instance of the user for the one with the given instance key. It returns
	 * the result set still positioned on that row, so callers must read its columns before moving
	 * the cursor. It returns null when no row has that key.
	 */
	private tcResultSet findObject(long userKey, long objKey) 
            throws Exception {
		
		int row;
		int nrows;
		long key;
		tcResultSet result;
		tcResultSet objects;
		tcUserOperationsIntf userOps;
		
		result = null;
        userOps = _context.getUserOperations();
        objects = userOps.getObjects(userKey);
        nrows = objects.getRowCount();
        for (row = 0 ; row < nrows ; row++) {
            objects.goToRow(row);
            key = objects.getLongValue("Users-Object Instance For User.Key");
            if (key == objKey) {
            	result = objects;
            	break;
            }
        }
        return result;			
	}

	/**
	 * Returns the user's first object of the named resource, left positioned on the matching row.
	 * If the resource has an identity attribute and the request has a native identity, the process
	 * form value must equal that identity. Otherwise the first object of the resource matches
	 * whatever its status, so revoked objects can be returned too.
	 */
	private tcResultSet findObject(long userKey, 
				ProvisioningPlan.AccountRequest account, 
				OIMContext.OIMResource  resource) throws Exception {
		
		tcResultSet match;
		tcResultSet objects;
		tcUserOperationsIntf userOps;
		String targetName;
		String status;
		String id;
		String key;
		int row;
		int nrows;
		
		match = null;
		id = account.getNativeIdentity();
	
		if (resource.identityAttribute != null) {
			if (log.isInfoEnabled())
	    		log.info("Searching for object for resource " + 
						resource.name + " with " +
						resource.identityAttribute + "=" + id);
		}
		else {
			if (log.isInfoEnabled())
	    		log.info("Searching for any object for resource " + resource.name);
		}
		
        userOps = _context.getUserOperations();
        objects = userOps.getObjects(userKey);
        nrows = objects.getRowCount();
        for (row = 0 ; row < nrows ; row++) {
            objects.goToRow(row);
            targetName = objects.getStringValue("Objects.Name");
            status = objects.getStringValue("Objects.Object Status.Status");
            key = objects.getStringValue("Users-Object Instance For User.Key");
            // The resource name must match exactly; case differences do not match.
            if (targetName != null && targetName.equals(resource.name)) {
            	if (resource.identityAttribute != null &&
            			id != null) {
            		// We have an identity, make sure it matches
	            	if (hasAccountId(objects, resource.identityAttribute, id))
	            		match = objects;
            	}
            	else
            		match = objects;
            }
            if (match != null) {
            	if (log.isInfoEnabled())
            		log.info("Found object with key: " + key);
            	break;
            }
        }

        // _result stays null until provision first runs, so a miss before any provisioning pass is
        // logged at info level and later misses at error level.
        if (match == null) {
	    	String msg = "Object not found: resource="+resource.name;
	    	if (resource.identityAttribute != null)
	    		msg += ", attribute=" + resource.identityAttribute + 
	    			", value=" + id;

        	if (_result == null) {
	    		if (log.isInfoEnabled()) log.info(msg);
        	}
        	else {
	    		if (log.isErrorEnabled()) log.error(msg);
        	}
        }

        return match;			
	}
    
    /**
     * Entry point for one plan. The identity may come from the argument or from the plan. A user
     * is created only when no OIM user with that login exists. Every account request is then
     * handled in order, and each one ends up with a RequestResult attached.
     */
    public void provision(String identity, ProvisioningPlan plan) 
    	throws Exception {

    	String appname, op;
    	List accounts;
    	List attrRequestList;
    	ProvisioningPlan.AttributeRequest attrReq;
    	ProvisioningPlan.AccountRequest account;
    	long userKey;
    	int i;
		boolean isRole = false;
	
    	try {
            // Fresh result for this plan; doUserCreate and the handlers below fill it and attach
            // it to account requests.
            _result = new RequestResult();

            // The identity is optional, when missing it is taken
            // from the plan.

            if (log.isInfoEnabled())
                log.info("provision: enter");

            if (plan == null)
                throw new Exception("Missing provisioning plan");

            // The explicit identity argument wins; the plan's identity is used only when the
            // argument is null.
            if (identity == null)
            	identity = plan.getIdentity();
            if (identity == null)
            	throw new Exception("Missing identity id");

            if (log.isInfoEnabled())
                log.info("provision: " + identity);

            // getUserKey returns 0 when no user has this login, which sends control into the
            // create pass below.
            userKey = getUserKey(identity);
            accounts = plan.getAccountRequests();
            
            // A plan without an account request list is rejected outright; an empty list is
            // allowed and then does nothing.
            if (accounts == null)
                throw new Exception("No account is present in the Plan");

            // Create the OIM user first if it does not exist yet.
            if ( userKey <= 0 ) {
				// Only the first account request with application OIM and operation Create (both
				// ignoring case) is used. The loop stops after it whether or not the create
				// succeeded.
				for (i = 0 ; i < accounts.size() ; i++) {

                    account = (ProvisioningPlan.AccountRequest)accounts.get(i);
                    appname = account.getApplication();
                    op = account.getOperation();

                    if ((OIM_APPLICATION_NAME.equalsIgnoreCase(appname)) &&
                        ("Create".equalsIgnoreCase(op)))  {
						attrRequestList = account.getAttributeRequests();
						if ((attrRequestList != null) && 
							(attrRequestList.size() > 0)) {
						
							// Scans the attributes for the group attribute, because doUserCreate
							// leaves groups out and they must be applied by a later modify.
							ListIterator iterator = attrRequestList.listIterator();
							
							while (iterator.hasNext()) {
								attrReq = (ProvisioningPlan.AttributeRequest) iterator.next();
								if (attrReq.getName().equals(OIM_GROUPNAME)) {
									log.info("Account request contain Oim role attribute");
									isRole = true;
									break;
								}
							}
						}

                        // doUserCreate attaches a success, failure or retry result to this account
                        // request and returns 0 if the user was not created.
                        userKey = doUserCreate(identity, account);
						// Roles are not assigned at creation, so add them
						// to the newly created user with a modify.
						if( isRole && (userKey > 0) ) {
							if ( log.isWarnEnabled() ) 
								log.warn("Adding Oim Role to newly created Oim user");
							// Because doUserCreate already set the account result, doUserModify
							// applies only the group changes here and skips updateUser.
							doUserModify(userKey, account);
						}
			
                        break;
                    }
                }
            }
            
            // Every request is handled, including the OIM Create just used. handleAccountRequest
            // skips that one because its result already has a status. If the create failed,
            // userKey is still 0, so each remaining request is marked as an unknown user.
            for (i = 0 ; i < accounts.size() ; i++) {

                account = (ProvisioningPlan.AccountRequest)accounts.get(i);

                // check if we already have RequestResult set for user success. 
                handleAccountRequest(account, userKey, identity);
            }
    	        
    	}
    	catch (Exception e) {
    		// Reached by the pre-checks, by getUserKey, and by doUserModify in the create pass.
    		// handleAccountRequest catches its own exceptions. After a rethrow, dumpResult does
    		// not run.
    		if (log.isErrorEnabled())
                log.error(e.getMessage(), e);
            throw e;
    	}

    	if (log.isInfoEnabled())
    		log.info("provision: exit");

		// Logs the plan with all results attached, on the normal path only.
		dumpResult(plan);
    }

    /**
     * Logs the plan, with its results, as JSON. Any Throwable from rendering is logged and
     * swallowed, so logging never fails the provision call.
     */
    private void dumpResult(ProvisioningPlan pp) {
		Map map = pp.toMap();
		try {
			if (log.isInfoEnabled())
				log.info("ProvisioningPlan: " + JsonUtil.render(map));
		}
		catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("Unable to render ProvisioningPlan");
				log.error(t.getMessage(), t);
			}
		}
	}

	/**
	 * Handles one account request and attaches a result to it unless it is skipped. A missing user
	 * gives failure. Connect and timeout exceptions give retry. Any other exception gives failure.
	 * A handler that sets no result is treated as success, and on success every attribute request
	 * still without a result is marked success too.
	 */
	public void handleAccountRequest(ProvisioningPlan.AccountRequest account, 
		long userKey, String identity ) throws Exception {

		try {
			// A new RequestResult replaces _result whenever the current one already carries a
			// status, errors or warnings. That way an account does not share an object already
			// attached to an earlier account.
			if (_result.getStatus() != null || _result.getErrors() != null || _result.getWarnings() != null) { 
				log.info("Intializing RequestResult ");
				_result = new RequestResult();
			}

			// for AccountRequest we will skip the Oim create user request if result already set
			if (account != null && "Create".equalsIgnoreCase(account.getOperation()) && 
				null != account.getResult() && null != account.getResult().getStatus()) {
			
				log.info("Skiping the create oim user account request from the plan");
				
				return;
			}

			if (userKey <= 0) {
				// If we get here, either it was never created or we were just
				// in a modify operation that didn't have a create request.
				if ( log.isErrorEnabled() ) 
					log.error("Unknown user: " + identity);
				_result.setStatus("failure");
				_result.addError("Unknown user: " + identity);
				account.setResult(_result);
			}
			else {
				// Requests for the OIM application itself update the user.
				if (OIM_APPLICATION_NAME.equalsIgnoreCase(account.getApplication()))
					provisionUser(userKey, account);
				else {
					// The account id should get set automatically, but for
					// legacy callers it may not.
					if (account.getNativeIdentity() == null) {
						String msg = "Missing account id in resource:"
								+ account.getApplication()
								+ ", defaulting to: "
								+ identity;
						if ( log.isErrorEnabled() ) 
							log.error(msg);
						// Falls back to the OIM login as the account id, so findObject can still
						// compare identities.
						account.setNativeIdentity(identity);
					}
					provisionResource(userKey, account);
				}

				// The result will be null if nothing was set
                if (null == account.getResult() ) {
					log.info("Setting status success at account level");
					_result.setStatus("success");
					account.setResult(_result);
				}

				// On success, mark attribute requests without a result
				// as successful too.
				if (account.getResult().getStatus().equalsIgnoreCase("success")) {
				    List attributes = account.getAttributeRequests();

					if (attributes != null) {
						for (int j = 0; j < attributes.size(); j++) {
							ProvisioningPlan.AttributeRequest att = (ProvisioningPlan.AttributeRequest) attributes.get(j);
							if (null == att.getResult()) {
								log.info("Setting status success at attribute level");
								RequestResult attResult = new RequestResult();
								attResult.setStatus("success");
								att.setResult(attResult);
							}
						}
					}
				}
			}
		}
		catch (java.net.ConnectException ce) {
			String ceStr = "ConnectException in  OIM Provision:" + ce.getMessage();
				if ( log.isErrorEnabled() ) 
					log.error(ceStr, ce);
			_result.setStatus("retry");
			_result.addError(ceStr);
			account.setResult(_result);

		}
		catch (java.util.concurrent.TimeoutException te) {
			String teStr ="TimeoutException in OIM Provision:" + te.getMessage();
				if (log.isErrorEnabled() ) 
					log.error(teStr, te);
			_result.addError(teStr);
			_result.setStatus("retry");
			account.setResult(_result);
		}
        catch (Exception e) {
			String errMsg = "Error encountered during provision" + e.getMessage();
			if ( log.isErrorEnabled() ) 
				log.error(errMsg, e);
			_result.addError(errMsg);

			// These errors are fatal, no point in trying again
			_result.setStatus("failure");
			account.setResult(_result);
		}
	}
      
	/**
	 * Dispatches an OIM-user request on its operation, with null treated as Modify. Operation
	 * names are matched case-sensitively here, so a lowercase name falls to the unsupported
	 * branch. Delete, disable, enable and unlock set no result, so handleAccountRequest reports
	 * success unless they throw.
	 */
	private void provisionUser(long userKey, ProvisioningPlan.AccountRequest account) 
    	throws Exception {

		String msg;
		// get the operation.
		String op = account.getOperation();

		if (log.isInfoEnabled())
	    	log.info("Provisioning to OIM user");
		
		// Default to a modify when no operation is given.
		if (op == null)
			op = "Modify";
		
		// Handle the unlikely scenario of an existing user being
		// created again.
		if ("Create".equals(op)) {
			if (log.isWarnEnabled())
				log.warn("Converting CREATE request to MODIFY for existing user");
			// An existing user cannot be created again, so the request is applied as attribute and
			// group changes.
			doUserModify(userKey, account);
		}
		else if ("Modify".equals(op)) {
			doUserModify(userKey, account);
		}
	    else if ("Delete".equals(op)) {
			doUserDelete(userKey, account);
		}
		else if ("Disable".equals(op)) {
			doUserDisable(userKey, account);
		}
		else if ("Enable".equals(op)) {
			doUserEnable(userKey, account);
		}
		else if ("Unlock".equals(op)) {
			doUserUnlock(userKey, account);
		}
		else {
			// The failure is written to _result and attached, which stops handleAccountRequest
			// from recording success.
			msg = "Unsupported account operation: " + op;
			if (log.isErrorEnabled() ) 
				log.error(msg);
			_result.addError(msg);
			_result.setStatus("failure");
			account.setResult(_result);
		}
	}

	/**
	 * Creates the OIM user from the request's attributes, with the login forced to name. It
	 * records success, failure or retry on _result and attaches it to the account. It returns the
	 * new user key, or 0 when createUser returned a non-positive key or an exception was caught.
	 */
	private long doUserCreate(String name, ProvisioningPlan.AccountRequest account) 
	throws Exception {

		long key;
		Map atts;
		List attributes;
		ProvisioningPlan.AttributeRequest att;
		tcUserOperationsIntf userOps;

		int i;
		String msg;

		key = 0;

		if (log.isInfoEnabled())
	    	log.info("Creating OIM user");

		try {
		
			atts = new HashMap();
			attributes = account.getAttributeRequests();

			if (attributes != null) {
				for (i = 0 ; i < attributes.size() ; i++) {
					att = (ProvisioningPlan.AttributeRequest)attributes.get(i);
					
					// Defaulting to Add changes the request itself, so later passes over the same
					// attributes see Add.
					if (att.getOperation() == null)
						att.setOperation("Add");

					// The user is created without group assignments.
					 if(att.getName().equalsIgnoreCase(OIM_GROUPNAME)) {
					 	if(log.isInfoEnabled())
							log.info("Ignoring if name is " + OIM_GROUPNAME);
					 }
					 else
					 	atts.put(att.getName(), stringify(att.getValue()));					
				}
			}

			//We are adding userid attribute.
			atts.put("Users.User ID",name);
			
			// The login was put into atts after the request's attributes, so it overrides any
			// Users.User ID value given in the request.
			userOps = _context.getUserOperations();
			key = userOps.createUser(atts);
			// createUser returning zero or less counts as failure even though it threw nothing.
			if (key <= 0) {
				msg = "Unable to create user";
				if (log.isErrorEnabled() ) 
					log.error(msg);
				_result.addError(msg);
				_result.setStatus("failure");
				account.setResult(_result);
			} else {
				_result.setStatus("success");		
				account.setResult(_result);
			}
		}
		catch (java.net.ConnectException ce) {
			String ceStr = "ConnectException in  OIM Provision:" + ce.getMessage();
			if ( log.isErrorEnabled() ) 
				log.error(ceStr, ce);
			_result.setStatus("retry");
			_result.addError(ceStr);
			account.setResult(_result);

		}
		catch (java.util.concurrent.TimeoutException te) {
			String teStr = "TimeoutException in OIM Provision:" + te.getMessage();
			if (log.isErrorEnabled() ) 
				log.error(teStr, te);
			_result.addError(teStr);
			_result.setStatus("retry");
			// Only a timeout during user creation asks for a retry wait, set to 600.
			_result.setRetryWait(600);
			account.setResult(_result);
		}
        catch (Exception e) {
			String errMsg = "Error encountered during OIM user creation provision" + e.getMessage();
			if ( log.isErrorEnabled() ) 
				log.error(errMsg, e);
			_result.addError(errMsg);

			// These errors are fatal, no point in trying again
			_result.setStatus("failure");
			account.setResult(_result);
		}

		return key;
	}

	/**
	 * Returns the old roles that are not in newRoles, as strings. With old [A, B] and new [B, C]
	 * the result is [A]. A null old list gives null, and a null new list returns oldRoles itself,
	 * meaning remove everything. newRoles.contains is tested with Strings, so newRoles should hold
	 * Strings.
	 */
	private List calculateRemoves(List oldRoles, List newRoles) {

		List roles;
		String role;
		Iterator it;

		if (oldRoles == null) {
			return null;
		}

		if (newRoles == null) {
			return oldRoles;
		}

		roles = new ArrayList();
		
		it = oldRoles.iterator();
		while (it.hasNext()) {
			role = it.next().toString();
			if (!newRoles.contains(role))
				roles.add(role);
		}

		return roles;
	}

	/**
	 * Mirror of calculateRemoves: it returns the new roles not already held. With old [A, B] and
	 * new [B, C] the result is [C]. A null old list returns newRoles itself, and a null new list
	 * gives null.
	 */
	private List calculateAdds(List oldRoles, List newRoles) {

		List roles;
		String role;
		Iterator it;

		if (oldRoles == null) {
			return newRoles;
		}

		if (newRoles == null) {
			return null;
		}

		roles = new ArrayList();
		
		it = newRoles.iterator();
		while (it.hasNext()) {
			role = it.next().toString();
			if (!oldRoles.contains(role))
				roles.add(role);
		}

		return roles;
	}
	
	/**
	 * Applies an OIM account request to an existing user. Group attributes are applied to
	 * GroupManager at once, one at a time. All other attributes are gathered and written with a
	 * single updateUser call at the end. A failure on one attribute is attached to that attribute
	 * and the loop goes on. If the key matches no user, the account is marked failed.
	 */
	private void doUserModify(long userKey, ProvisioningPlan.AccountRequest account) 
	    throws Exception {

		String name, op;
		Map atts;
		List attributes, oldRoles, newRoles;
		Object roles;
		List addList, removeList;
		ProvisioningPlan.AttributeRequest att;
		tcUserOperationsIntf userOps;
		tcResultSet users, groups;

		int i, row, nrows;
		String msg;
	
		GroupManager groupManager = null;

		if (log.isInfoEnabled())
			log.info("Modifying OIM user");

		Map searchatts = new HashMap();
		// Looks the user up again by key so that updateUser can be given the user's result set.
		searchatts.put("Users.Key",Long.toString(userKey));
		userOps = _context.getUserOperations();
		users = userOps.findUsers(searchatts);
		
		// A missing user sets the account result, which also means no later step treats the
		// request as a plain success.
		if (users == null || users.isEmpty() ) {
			msg = "Unable to find user with key: " + (new Long(userKey)).toString();
			if ( log.isErrorEnabled() ) 
				log.error(msg);
			_result.addError(msg);
			_result.setStatus("failure");
			account.setResult(_result);

		} else {
			attributes = account.getAttributeRequests();
			atts = new HashMap();
			if (attributes != null) {
			RequestResult attributeResult;
				for (i = 0 ; i < attributes.size() ; i++) {
					att = (ProvisioningPlan.AttributeRequest)attributes.get(i);
					name = att.getName(); 
					try{
						// A missing operation means Add for both group and plain attributes.
						if (att.getOperation() == null)
							att.setOperation("Add");
						// the op will be one of:
						//
						//    Add - Add the values to the current value.
						//    Remove - Remove the values to the current value.
						//    Set   - Change the current value to the new values.
						// The value will be either a List or a single value.
						if (OIM_GROUPNAME.equals(name)) {
							// Group membership is handled through the GroupManager.
							if(groupManager == null)
								groupManager = new GroupManager(_context);
							
							// Add and Remove pass a list or a single value straight to
							// GroupManager. Set computes the difference from the current groups.
							op = att.getOperation();
							roles = att.getValue();
							if ("Add".equals(op)) {
								if (roles instanceof List)
									groupManager.addUser((List)roles, userKey);
								else
									groupManager.addUser(roles.toString(), userKey);
							}
							else if ("Remove".equals(op)) {
								if (roles instanceof List)
									groupManager.removeUser((List)roles, userKey);
								else
									groupManager.removeUser(roles.toString(), userKey);
							}
							else if ("Set".equals(op)) {

								oldRoles = new ArrayList();
								newRoles = new ArrayList();

								// Set example: if the user is in [A, B] and the value is [B, C],
								// calculateAdds gives [C] to add and calculateRemoves gives [A] to
								// remove.
								groups = userOps.getGroups(userKey);
								nrows = groups.getRowCount();
								if (nrows > 0) {
									for (row = 0 ; row < nrows ; row++) {
										groups.goToRow(row);
										oldRoles.add(groups.getStringValue("Groups.Group Name"));
									}
								}

								if (roles instanceof List)
									newRoles = (List)roles;
								else
									newRoles.add(roles.toString());

								addList = calculateAdds(oldRoles, newRoles);
								removeList = calculateRemoves(oldRoles, newRoles);
	
								if (addList != null)
									groupManager.addUser(addList, userKey);
								if (removeList != null)
									groupManager.removeUser(removeList, userKey);
							}
							
							if (null != att) {
								if ( null == att.getResult() ) {
									if ( log.isInfoEnabled() ) 
										log.info("Setting result success at attribute level");
																		
									// A group attribute that did not throw is marked success here;
									// a thrown exception is recorded by the catch block below
									// instead.
									RequestResult attResult = new RequestResult();
									attResult.setStatus("success");
									att.setResult(attResult);
								}
							}
						}
						else {
							// For non-group attributes the operation is not looked at. Add, Remove
							// and Set all store the value as given, and later entries with the
							// same name overwrite earlier ones.
							atts.put(att.getName(), att.getValue());
						}
					}
					catch(Exception e) {
						// Per-attribute failure: the error goes on the attribute only, not on the
						// account result, so the remaining attributes and the final update still
						// run.
						attributeResult = new RequestResult();
						msg = e.getMessage();
						if ( log.isErrorEnabled() ) 
						log.error(msg);
						attributeResult.addError(msg);

						attributeResult.setStatus("failure");
						att.setResult(attributeResult);
					}
				}					

				// Only update the user when no result was set on the account request.
				if ((atts.size() > 0) && (null == account.getResult())) {
					if (log.isInfoEnabled())
						log.info("Updating OIM-User");
					userOps.updateUser(users, atts);
				}	
			}
		}
	}

	/**
	 * Deletes the OIM user. No result is set, so handleAccountRequest reports success; any
	 * exception goes to its catch blocks. The disable, enable and unlock helpers below follow the
	 * same pattern.
	 */
	private void doUserDelete(long userKey, ProvisioningPlan.AccountRequest account) 
    	throws Exception {

		tcUserOperationsIntf userOps;

		if (log.isInfoEnabled())
	    	log.info("Deleting OIM user");
	    
		userOps = _context.getUserOperations();
		userOps.deleteUser(userKey);
	}

	private void doUserDisable(long userKey, ProvisioningPlan.AccountRequest account) 
	throws Exception {

		tcUserOperationsIntf userOps;

		if (log.isInfoEnabled())
			log.info("Disabling OIM user");
		
		userOps = _context.getUserOperations();
		userOps.disableUser(userKey);
	}

	private void doUserEnable(long userKey, ProvisioningPlan.AccountRequest account)
	throws Exception {

		tcUserOperationsIntf userOps;

		if (log.isInfoEnabled())
			log.info("Enabling OIM user");
		
		userOps = _context.getUserOperations();
		userOps.enableUser(userKey);
	}

	private void doUserUnlock(long userKey, ProvisioningPlan.AccountRequest account) 
		throws Exception {

		tcUserOperationsIntf userOps;
		// unlockUsers takes an array of keys, so the single key is wrapped in a one-element array.
		long[] keys = new long[1];
		keys[0] = userKey;
		
		if (log.isInfoEnabled())
			log.info("Unlocking OIM user");
		
		userOps = _context.getUserOperations();
		userOps.unlockUsers(keys);
	}

	/**
	 * Dispatches a request for a managed resource on its operation, with null treated as Modify.
	 * Names are matched case-sensitively. Lock and Unlock are always rejected, and an application
	 * unknown to the context fails the account before any OIM call.
	 */
	private void provisionResource(long userKey, 
					ProvisioningPlan.AccountRequest account) 
    	throws Exception {

    	String op, msg;
		OIMContext.OIMResource  resource;

    	op = account.getOperation();

    	// Default to a modify when no operation is given.
		if (op == null)
			op = "Modify";

	    // The resource definition supplies the identity attribute, the form fields and the child
	    // forms that the helpers below use.
	    resource = _context.getResource(account.getApplication());
	    // getResource gives null for an application that is not managed by this context.
	    if (resource == null) {
			msg = "Unmanged resource in provisioning plan: " + 
				account.getApplication();
			if (log.isErrorEnabled() ) 
				log.error(msg);
			_result.addError(msg);
			_result.setStatus("failure");
			account.setResult(_result);
	    }
		else if ("Create".equals(op))
			doCreate(userKey, account, resource);
		else if ("Modify".equals(op))
			doModify(userKey, account, resource);
		else if ("Delete".equals(op))
			doDelete(userKey, account, resource);
		else if ("Disable".equals(op))
			doEnableDisable(userKey, account, resource, false);
		else if ("Enable".equals(op))
			doEnableDisable(userKey, account, resource, true);
		else if ("Lock".equals(op)) {
			// This doesn't map to any OIM behavior.
			msg = "LOCK operation is not supported";
			if (log.isErrorEnabled() ) 
				log.error(msg);
			_result.addError(msg);
			_result.setStatus("failure");
			account.setResult(_result);
		}
		else if ("Unlock".equals(op)) {
			msg = "UNLOCK operation is not supported";
			if (log.isErrorEnabled() ) 
				log.error(msg);
			_result.addError(msg);
			_result.setStatus("failure");
			account.setResult(_result);
		}
		else {
			msg = "Unsupported account operation: " + op;
			if (log.isErrorEnabled() ) 
				log.error(msg);
			_result.addError(msg);
			_result.setStatus("failure");
			account.setResult(_result);

		}

	}

	/**
	 * Remove a resource object. We only remove one though there really
	 * should not be more than one.
	 */
	private void doDelete(long userKey, 
				ProvisioningPlan.AccountRequest account, 
				OIMContext.OIMResource resource) 		
	throws Exception {

		long objKey;
		int changes;
		String status;
		String objKeyString;
		String sWarn;    
		tcResultSet object;
		tcUserOperationsIntf userOps;

		// Counts revoked objects for the closing log line; at most one object is revoked per call.
		changes = 0;

		if (log.isInfoEnabled()) 
			log.info("Deleting objects for resource: " + resource.name);

		// Only the first matching object is considered. If none is found, no result is set, so
		// handleAccountRequest reports success.
		object = findObject(userKey, account, resource);
		if (object != null) {
			status = object.getStringValue("Objects.Object Status.Status");
			// Only an object whose status is provisioned (ignoring case) is revoked. Any other
			// status ends as success with a warning.
			if (!(status.equalsIgnoreCase("provisioned"))) {
				sWarn =  "Ignoring delete of object with status: " + status;
				if (log.isInfoEnabled()) 
					log.info(sWarn);
				_result.setStatus("success");
				_result.addWarning(sWarn);
				account.setResult(_result);
			} 
			else {
	            objKeyString = object.getStringValue("Users-Object Instance For User.Key");
				if (log.isInfoEnabled()) 
					log.info("Deleting object with key: " + objKeyString);
				userOps = _context.getUserOperations();
				// The instance key is read as a string column and parsed; a non-numeric value
				// throws NumberFormatException to the caller.
				objKey = (new Long(objKeyString)).longValue();
				userOps.revokeObject(userKey, objKey);
				changes++;
			}
		}
		if (log.isInfoEnabled()) 
			log.info("Deleted " + (new Integer(changes)).toString() + " objects");
	}

	/**
	 * Enables or disables the user's object for a resource. The OIM call is made only when the
	 * status allows the change; otherwise the account gets success with a warning. If no object is
	 * found, nothing is recorded.
	 */
	private void doEnableDisable(long userKey, 
			  ProvisioningPlan.AccountRequest account, 
			  OIMContext.OIMResource resource,
			  boolean enable)
	throws Exception {

		long objKey;
		String status, objKeyString;
		String sWarn;
		int changes;
		tcUserOperationsIntf userOps;
		tcResultSet object;

		changes = 0;

		if (enable) {
			if (log.isInfoEnabled()) 
				log.info("Enabling object for resource: " + resource.name);
		}
		else {
			if (log.isInfoEnabled()) 
				log.info("Disabling object for resource: " + resource.name);
		}
	    
		object = findObject(userKey, account, resource);
		if (object != null) {
			userOps = _context.getUserOperations();
			status = object.getStringValue("Objects.Object Status.Status");
			objKeyString = object.getStringValue("Users-Object Instance For User.Key");
			objKey = (new Long(objKeyString)).longValue();

			// Enabling applies only to objects whose status is disabled, ignoring case.
			if (enable) {
				if (!status.equalsIgnoreCase("disabled")) {
					sWarn = "Ignoring enable of object with status: " + status;
					if (log.isInfoEnabled()) 
						log.info(sWarn);
					_result.addWarning(sWarn);
					_result.setStatus("success");
					account.setResult(_result);
				} 
				else {
					if (log.isInfoEnabled()) 
						log.info("Enabling object with key: " + objKeyString);
					userOps.enableAppForUser(userKey, objKey);
					changes++;
				}
	    	}
	    	else {
				// Disabling applies only to objects whose status is enabled, ignoring case.
				if (!enable && (!status.equalsIgnoreCase("enabled"))) {
					sWarn = "Ignoring disable of object with status: " + status;
					if (log.isInfoEnabled()) 
						log.info(sWarn);
					_result.addWarning(sWarn);
					_result.setStatus("success");
					account.setResult(_result);
				} 
				else {
					if (log.isInfoEnabled()) 
						log.info("Disabling object with key: " + objKeyString);
					userOps.disableAppForUser(userKey, objKey);
					changes++;
				}
	    	}
		}
	    
		if (enable) {
			if (log.isInfoEnabled()) 
				log.info("Enabled " + (new Integer(changes)).toString() + " objects");
		} 
		else {
			if (log.isInfoEnabled()) 
				log.info("Disabled " + (new Integer(changes)).toString() + " objects");
		}
	}
		    
	/**
	 * Provisions the resource to the user and then writes the request's attributes into the new
	 * object's forms. An existing object that is not revoked is updated in place instead of being
	 * provisioned a second time.
	 */
	private void doCreate(long userKey, 
				ProvisioningPlan.AccountRequest account, 
				OIMContext.OIMResource resource)
	throws Exception {  
	    
		long objKey;
		String status;
		tcResultSet object, existing;
		tcUserOperationsIntf userOps;
	
		if (log.isInfoEnabled()) 
			log.info("Creating object for resource: " + resource.name);
		System.out.println("***Creating object for resource: " + resource.name);
	
		userOps = _context.getUserOperations();
	    
		// Fetch the user's objects before searching; the result is not used.
		userOps.getObjects(userKey);
	    
		existing = findObject(userKey, account, resource);
		if (existing != null) {
			status = existing.getStringValue("Objects.Object Status.Status");
			// Revoked objects are provisioned afresh. An object in any other status gets only a
			// warning logged and then falls through to doUpdate.
			if (status.equalsIgnoreCase("revoked")) {
				// A revoked object is provisioned again.
				if (log.isInfoEnabled())
					log.info("Recreating existing object with status: " + status);
				System.out.println("***Recreating existing object with status: " + status);
				existing = null;
			} else {
				String msg = "Object already created with status: " + status;
				if (log.isWarnEnabled() ) 
					log.warn(msg);
			}
		}

		if (existing != null) {
				doUpdate(userKey,account,resource,existing);
		} else {
			// provisionObject is given the resource definition's key and returns the new object
			// instance key; zero or less is treated as failure.
			objKey = userOps.provisionObject(userKey, resource.key);
			if (log.isInfoEnabled()) 
				log.info("Provisioned resource with object instance key: " +
							(new Long(objKey)).toString());
			if (objKey > 0) {
				// The new object is located by the returned instance key, which does not depend on
				// the identity field having been written to its form yet.
				object = findObject(userKey, objKey);
				if (object != null) {
					// Adds the identity attribute to the request when it is missing, so the
					// doUpdate below writes the native identity into the new form.
					promoteNativeIdentity(account, resource);
					doUpdate(userKey, account, resource, object);
				}
				else {
					String msg = "Unable to find new object  of resource: " + 
						resource.name;
					if (log.isErrorEnabled() ) 
						log.error(msg);
					_result.addError(msg);
					_result.setStatus("failure");
					account.setResult(_result);
				}	
			}
			else {
				String msg = "Unable to create object of resource: " + 
					resource.name;
				if (log.isErrorEnabled() ) 
					log.error(msg);
				_result.addError(msg);
				_result.setStatus("failure");
				account.setResult(_result);
			}
		}
	
		if (log.isInfoEnabled()) 
			log.info("Finished creating object for resource: " + resource.name);
	}

	/**
	 * If the resource identityAttribute is listed in the AccountRequest
	 * then we're fine.  If it does not appear but the request has a
	 * nativeIdentity then we add an AttributeRequest to the account so
	 * that the native identity is set by doUpdate later on.
	 */
	private void promoteNativeIdentity(ProvisioningPlan.AccountRequest account, 
				OIMContext.OIMResource resource)
    throws Exception {

		String msg, id;
		ProvisioningPlan.AttributeRequest att;

	    // Without an identity attribute on the resource, nothing can be promoted, and only an info
	    // line is logged.
	    if (resource.identityAttribute == null) {
			if (log.isInfoEnabled()) 
				log.info("Unable to derive resource identity attribute");
	    }
	    else {
			id = account.getNativeIdentity();
			att = findRequest(account, resource.identityAttribute);
			if (att == null) {
				// The added request uses Set, so addFieldUpdate writes the value. If neither the
				// attribute nor a native identity is present, the account is marked failed, but
				// doCreate still calls doUpdate afterwards.
				if (id != null) {
					att = new ProvisioningPlan.AttributeRequest();
					att.setName(resource.identityAttribute);
					att.setOperation("Set");
					att.setValue(id);
					account.add(att);
				}
				else {
					msg = "Native identity not passed in AccountRequest";
					if (log.isErrorEnabled() ) 
						log.error(msg);
					_result.addError(msg);
					_result.setStatus("failure");
					account.setResult(_result);
				}
			}
		}
	}

	/**
	 * Returns the first attribute request whose name equals the given name exactly. It returns
	 * null for a null name, a null list or no match.
	 */
	private ProvisioningPlan.AttributeRequest findRequest(
			ProvisioningPlan.AccountRequest account, String name) {

		ProvisioningPlan.AttributeRequest att;
		ProvisioningPlan.AttributeRequest found;
		List atts;
        int i;

		found = null;
		if (name != null) {
			atts = account.getAttributeRequests();
			if (atts != null) {
				for (i = 0 ; i < atts.size() ; i++) {
					att = (ProvisioningPlan.AttributeRequest)atts.get(i);
					if (name.equals(att.getName())) {
						found = att;
						break;
					}
				}
			}
		}
		return found;
	}
	
	private void doModify(long userKey, 
				ProvisioningPlan.AccountRequest account, 
				OIMContext.OIMResource resource)
    throws Exception {

		tcResultSet object;


		if (log.isInfoEnabled()) 
			log.info("Modifying object for resource: " + resource.name);
	    
		// If no object is found, only findObject's message is logged and no result is set, so
		// handleAccountRequest reports success.
		object = findObject(userKey, account, resource);

		if (object != null)
		    doUpdate(userKey, account, resource, object);

		if (log.isInfoEnabled()) 
			log.info("Finished modifying object for resource: " + resource.name);
	}
	
	/**
	 * Writes the request's attributes into the object's forms in two passes. First, attributes
	 * naming process form fields are collected and written in one setProcessFormData call. Then
	 * the remaining attributes are matched to child forms and applied row by row. Names that fit
	 * neither get a failure on the attribute.
	 */
	private void doUpdate(long userKey, 
						ProvisioningPlan.AccountRequest account, 
						OIMContext.OIMResource resource, 
						tcResultSet object)
	    throws Exception {

		int j;
		String msg;
		long processKey;
		List attributes;
		Map updates;
		ProvisioningPlan.AttributeRequest att;
		OIMContext.FormField field;
		OIMContext.ChildForm cform;
		String status;


		status = object.getStringValue("Objects.Object Status.Status");
		processKey = object.getLongValue("Process Instance.Key");

		attributes = account.getAttributeRequests();
	    
		if (attributes != null) {
	
			// Update known fields and remember child forms
			updates = new HashMap();
			int numUpdates = 0;
			for (j = 0 ; j < attributes.size() ; j++) {
				att = (ProvisioningPlan.AttributeRequest)attributes.get(j);
				// The default op is set in the first pass, so the child form pass sees Add for
				// attributes that had none.
				if (att.getOperation() == null)
					att.setOperation("Add");
				field = resource.getField(att.getName());
				if (field != null)
					numUpdates += addFieldUpdate(resource, processKey, att, field, updates);
			}
			// setProcessFormData is skipped when no field update was collected, for example when
			// every field request was an unmatched Remove.
			if (numUpdates > 0) {
				if (log.isInfoEnabled()) 
					log.info("Applying updates: " + JsonUtil.render(updates));
	        	tcFormInstanceOperationsIntf formOps = _context.getFormOperations();
	        	formOps.setProcessFormData(processKey, updates);
			}
	
			// Now update child form data
			for (j = 0 ; j < attributes.size() ; j++) {
				att = (ProvisioningPlan.AttributeRequest)attributes.get(j);
	
				// Plain fields were already handled in the first pass; only names that are not
				// fields are considered here.
				field = resource.getField(att.getName());
				if (field == null) {
					cform = resource.getForm(att.getName());
					if (cform != null)
						doChildUpdate(userKey, processKey, resource, att, cform);
					else {
						msg = "No field or form named " + att.getName() + 
							" in resource " + resource.name;
						if (log.isErrorEnabled() ) 
							log.error(msg);
						RequestResult attResult = new RequestResult();
						attResult.addError(msg);
						attResult.setStatus("failure");
						att.setResult(attResult);
					}
				}
			}
		}
	}

	/**
	 * Add an AttributeRequest to the values to set for the process
	 * form fields.
	 *
	 * Return the number of fields added because if there is anything
	 * here we'll do a tcFormInstanceOperationsIntf.setProcessFormData call
	 * later.
	 */
	private int addFieldUpdate(OIMContext.OIMResource resource,
							long processKey, 
							ProvisioningPlan.AttributeRequest att, 
							OIMContext.FormField field, 
							Map updates)
		throws Exception {
	
		Object value;
		String msg, current;
		boolean match;
		Collection col;
		int added = 0;

		// Adds at most one entry to updates and returns 1 if it did, else 0. Set and Add both
		// overwrite the field. Remove clears the field only when its current value equals the
		// given one. Other operations get a failure on the attribute.
		value = att.getValue();
		// Only the first value of a collection is used.
		if (value instanceof Collection) {
			col = (Collection)value;
			if(col.size() > 0)
				value = col.iterator().next();
		}
		// A null value becomes an empty string, so a Set with no value clears the field. An empty
		// collection is not replaced and is stored as that collection.
		if (value == null)
			value = "";
		
		if ("Set".equals(att.getOperation())) {
			if (log.isInfoEnabled()) 
				log.info("Setting field " + field.name + " to " + value.toString());
			updates.put(field.name, value);
			added++;
		}
		else if ("Add".equals(att.getOperation())) {
			// A form field holds one value, so Add replaces the current value just as Set does.
			if (log.isInfoEnabled()) 
				log.info("Adding " + value.toString() + " to field " + field.name);
			updates.put(field.name, value);
			added++;
		}
		// This is only correct for form fields that are not multivalued
		else if ("Remove".equals(att.getOperation())) {
			if (log.isInfoEnabled()) 
				log.info("Removing " + value.toString() + " from field " + field.name);
			// Remove example: if the field holds "x", removing "x" writes "", and removing "y"
			// changes nothing. The comparison uses equals, so a non-String value never matches the
			// stored string.
			current = getProcessField(processKey, field);
			match = (current != null && 
					 value != null &&
					 value.equals(current));
			if (!match) {
				if (log.isInfoEnabled()) 
					log.info("Ignoring removal of unmatched value: " + value);
			}
			else {
				updates.put(field.name, "");
				added++;
			}
		}
		else {
			msg = "Unsupported operation '" + att.getOperation() + 
				"' on attribute " + att.getName() + 
				" of resource " + resource.name;
			if (log.isErrorEnabled() ) 
				log.error(msg);
			RequestResult attResult = new RequestResult();
			attResult.addError(msg);
			attResult.setStatus("failure");
			att.setResult(attResult);
		}

		return added;
	}
	
    /**
     * Convert a compressed ChildTable record into the ChildRow
     * model. The value strings were created with the field values
     * separated by the child form delimiter. We need to convert that
     * string back into name/value pairs.
     */
    public ChildRow decompressChildRow(OIMContext.ChildForm cform, 
				String value) {
		int j,k;
		String delimiter, temp_tokens[], tokens[];
		ChildRow row;
		ChildColumn col;
		List fieldDefs;

		row = null;
		 
		if (value != null) {
	    
		    // String.split treats the delimiter as a regular expression and drops trailing empty
		    // strings, so trailing empty fields give fewer tokens than there are field
		    // definitions.
		    delimiter = _context.getChildFormDelimiter();
		    // Strip a trailing escape character from each token.

			temp_tokens = value.split(delimiter); 
			int len = temp_tokens.length;
			tokens = new String [len];
			
			for(j = 0,k = 0; j < len; j++,k++) {
				// A token ending in a backslash loses that one character; for example "ab\"
				// becomes "ab".
				if (temp_tokens[j].endsWith("\\")) {
					tokens[k] = temp_tokens[j].substring(0, temp_tokens[j].length() - 1);
				} else {
					tokens[k] = temp_tokens[j];
				}
			}

	    	if(tokens != null) {
				// Take the fields from the managed fields list if present
				fieldDefs = cform.managedFields;
				if (fieldDefs == null)
		    		fieldDefs = cform.fields;
		    
				if (fieldDefs == null) {
		    		if (log.isErrorEnabled()) 
						log.error("Unable to decompress child row, no field definitions");
		    	
				} 
				else {
		    		row = new ChildRow();
		    		row.value = value;

		    		// A count mismatch is only warned about; the tokens are still paired with the
		    		// field definitions by position below.
		    		if ((tokens.length != fieldDefs.size()) && log.isWarnEnabled() ) {
						log.warn("Number of value tokens does not match definition for field: " + 
		    				cform.name);
						log.warn("  value: " + value);
						log.warn("  tokens: " + new Integer(tokens.length).toString());
			    		log.warn("  fields: " + new Integer(fieldDefs.size()).toString());
		    		}
	
		    		// Token j is paired with field definition j. Empty tokens produce no column,
		    		// so they put no condition on isMatch and are not written by the add methods.
		    		for (j = 0 ; j < tokens.length && j < fieldDefs.size() ; j++) {
						OIMContext.FormField def = (OIMContext.FormField)fieldDefs.get(j);
						String token = tokens[j];
						if ((token != null) && 
							(token.length() != 0)) {
		
			    				col = new ChildColumn();
			    				col.name = def.name;
			    				col.value = token;
			    				if (row.columns == null)
									row.columns = new ArrayList();
								
								row.columns.add(col);
						}
		    		}
		    
		    		// A row whose tokens are all empty is returned as null, and
		    		// decompressChildRows then skips it.
		    		if (row.columns == null)
						row = null;
				}
	    	}
		}
	
		return row;
    }

	/**
	 * Expand a list of compressed ChildTable rows into a list of
	 * ChildRow objects.  We only use this when updating child
	 * records.
	 */
	public List decompressChildRows(OIMContext.ChildForm cform, 
										Object value) {

		int i;
		String str;
		ChildRow row;
		List vlist;
		List rows;

		rows = null;
	
		// Returns null when the value is null, an empty list, or every entry decompresses to null.
		// The remove and add methods then do nothing, while replaceChildTableData then removes
		// every existing row.
		vlist = listify(value);
		if (vlist != null && vlist.size() > 0) {
			for (i = 0 ; i < vlist.size() ; i++) {
				// Each entry must be a String; any other type throws ClassCastException.
				str = (String)vlist.get(i);
				
				row = decompressChildRow(cform, str);
				if (row != null) {
					if (rows == null)
						 rows = new ArrayList();
					
					rows.add(row);
				}
				else if (log.isErrorEnabled() ) 
					log.error("Nothing in compressed value");
			}
		}

		return rows;
	}

    /**
	 * This is akin to the decompress method above only here we
	 * are given a tcResultSet holding a child form row.  Applying
	 * the fields from the definition works since we know the row
	 * was in fact the one we requested, so the column names are
	 * identical.
	 */
    public String compressChildRow(OIMContext.ChildForm cform, 
								tcResultSet row) 
		throws Exception {

		int i;
		String delimiter, column;
		String compressed;
		OIMContext.FormField def;
		StringBuffer b;
		List fieldDefs;

    	// Builds the compressed string for a child form result row, taking columns in field
    	// definition order (managed fields first, else all fields) and joining them with the
    	// context delimiter. It returns null when the form has no field definitions.
    	compressed = null;

		// Prefer the managed field list, fall back to all fields.
		fieldDefs = cform.managedFields;
		if (fieldDefs == null)
			fieldDefs = cform.fields;

		if (fieldDefs == null) {
			if (log.isErrorEnabled() ) 
				log.error("Unable to compress child row, no field definitions");
		} 
		else {
			delimiter = _context.getChildFormDelimiter();

			b = new StringBuffer();
		    for (i = 0 ; i < fieldDefs.size() ; i++) {
				def = (OIMContext.FormField)fieldDefs.get(i);
				column = row.getStringValue(def.name);  
				if (i > 0)  
					b.append(delimiter);  
				b.append(column);
		    }
			compressed = b.toString();
		}

		return compressed;
	}
    
    /**
     * Compress a list of values into a single String using the
     * child form delimiter.
     */
	public String compressChildRow(List tokens) {

		int i;
		String delimiter, token;
		StringBuffer b;
		String result;

		// Joins tokens with the context delimiter, writing nothing for a null token so positions
		// are kept. With a delimiter "|", [a, null, c] becomes "a||c". An empty list gives "" and
		// a null list gives null.
		result = null;
		if (tokens != null) {
			delimiter = _context.getChildFormDelimiter();
	
			b = new StringBuffer();
			for (i = 0 ; i < tokens.size() ; i++) {
				token = (String)tokens.get(i);
				if (i > 0)
					b.append(delimiter);
				if (token != null)
					b.append(token);
			}
			result = b.toString();
		}
	    
		return result;
	}
	
	/**
	 * Child tables support Add, Remove and Set; any other operation gets a failure on the
	 * attribute.
	 */
	private void doChildUpdate(long userKey, long processKey, 
							   OIMContext.OIMResource resource, 
							   ProvisioningPlan.AttributeRequest att, 
							   OIMContext.ChildForm cform)
		throws Exception {

		String msg, op;

		op = att.getOperation();
		
		if ("Remove".equals(op))
		    removeChildTableData(processKey, cform, att.getValue());
		else if ("Add".equals(op))
		    addChildTableData(processKey, cform, att.getValue());
		else if ("Set".equals(op))
		    replaceChildTableData(processKey, cform, att.getValue());
		else {
			msg = "Unsupported operation '" + att.getOperation() + 
				"' on attribute " + att.getName() + 
				" of resource " + resource.name;
			if (log.isErrorEnabled() ) 
				log.error(msg);
			RequestResult attResult = new RequestResult();
			attResult.addError(msg);
			attResult.setStatus("failure");
			att.setResult(attResult);
		}
	}

    /**
     * Removes every existing child row matching a requested row, not only the first one. A
     * requested row that matches nothing is only warned about.
     */
    public void removeChildTableData(long processKey, 
									OIMContext.ChildForm cform, 
									Object value) 
	throws Exception {  

		int i, r;
		String valueKeyColumnName;
		ChildRow row;
		long valueKey;
		boolean removed;
		tcResultSet formData;
		tcFormInstanceOperationsIntf formOps;
		List rows;

    	if (log.isInfoEnabled()) 
			log.info("removeChildTableData: form=" + cform.name
					+ " value=" + value);

		rows = decompressChildRows(cform, value);

		if (rows != null) {
		    
	    	// assume the name
	    	valueKeyColumnName = cform.name + "_KEY";
	    
			// The key column of each child row is assumed to be the form name plus "_KEY", for
			// example form T gives column T_KEY.
			formOps = _context.getFormOperations();
			formData = formOps.getProcessFormChildData(cform.definitionKey, processKey);
	    
			for (r = 0 ; r < rows.size() ; r++) {
				
				row = (ChildRow)rows.get(r);
		    
				removed = false;
		    
				// The existing rows are fetched once, before any removal, and each requested row
				// is tested against all of them.
				for (i = 0 ; i < formData.getRowCount() ; i++) {
					formData.goToRow(i);
		    	
					if (isMatch(formData, row)) {
						valueKey = formData.getLongValue(valueKeyColumnName);
						if (log.isInfoEnabled()) 
							log.info("removeChildTableData: removing value with key: " + valueKey);
						formOps.removeProcessFormChildData(cform.definitionKey, valueKey);
						if (log.isInfoEnabled()) 
							log.info("removeChildTableData: entry removed");
						removed = true;
					}
				}
		    
				if (!removed && log.isWarnEnabled() ) 
					log.warn("Value to remove not found: " + value);
			}
		}
	
		if (log.isInfoEnabled()) 
			log.info("removeChildTableData: finished");
	}

    /**
     * Adds only the requested rows that match no existing row. The existing rows are fetched once,
     * so two identical requested rows that are both new are both added.
     */
    public void addChildTableData(long processKey, 
									OIMContext.ChildForm cform, 
									Object value) 
	throws Exception {  

		int i, j, r;
		String valueKeyColumnName;
		ChildRow row;
		List rows, toAdd;
		Map atts;
		boolean exists;
		tcResultSet formData;
		tcFormInstanceOperationsIntf formOps;

    	if (log.isInfoEnabled()) 
			log.info("addChildTableData: form=" + cform.name
					+ " value=" + value);

		rows = decompressChildRows(cform, value);

		if (rows != null) {

		    // the key column name is derived from the form name
	    	valueKeyColumnName = cform.name + "_KEY";
	    
			formOps = _context.getFormOperations();
			formData = formOps.getProcessFormChildData(cform.definitionKey, processKey);
	    
			// prescan to figure out which ones we are really adding
			toAdd = new ArrayList();
			// Prescan: all existence checks use the table as it was before any add in this call.
			for (r = 0 ; r < rows.size() ; r++) {
				row = (ChildRow)rows.get(r);

				exists = false;
				for (i = 0 ; i < formData.getRowCount() ; i++) {
					formData.goToRow(i);
					if (isMatch(formData, row)) {
						exists = true;
						break;
					}
				}

				if (exists) {
					if (log.isWarnEnabled() ) 
						log.warn("Value to add already present: " + value);
				}
				else
					toAdd.add(row);
			}

			for (i = 0 ; i < toAdd.size() ; i++) {
				row = (ChildRow)toAdd.get(i);
		    
				if (log.isInfoEnabled()) 
					log.info("addChildTableData: adding: " + row.value);
					
				// Only the non-empty columns from decompression are written; other child columns
				// are left to OIM's defaults.
				atts = new HashMap();
				for (j = 0 ; j < row.columns.size() ; j++) {
					ChildColumn col = (ChildColumn)row.columns.get(j);
					atts.put(col.name, col.value);
				}
				formOps.addProcessFormChildData(cform.definitionKey, processKey, atts);
				if (log.isInfoEnabled()) 
					log.info("addChildTableData: value added");
		    
			}
		}
		if (log.isInfoEnabled()) 
			log.info("addChildTableData: finished");
	}

    /**
     * Makes the child table equal to the requested rows. Existing rows that match a requested row
     * are kept, the others are removed, and unmatched requested rows are added. With existing [A,
     * B] and request [B, C], A is removed, B is kept and C is added. A null request removes every
     * existing row.
     */
    public void replaceChildTableData(long processKey, 
									OIMContext.ChildForm cform, 
									Object value) 
	throws Exception {  

		int i,j;
		String valueKeyColumnName;
		ChildRow row;
		Long key;
		Map atts;
		List rows, toRemove;
		boolean removeit;
		tcResultSet formData;
		tcFormInstanceOperationsIntf formOps;

		if (log.isInfoEnabled()) 
			log.info("replaceChildTableData: form=" + cform.name
					+ " value=" + value);

		// decompressChildRows returns a new list, so removing matched entries below does not touch
		// the request's value.
		rows = decompressChildRows(cform, value);

	    // the key column name is derived from the form name
    	valueKeyColumnName = cform.name + "_KEY";
	    
		formOps = _context.getFormOperations();
		formData = formOps.getProcessFormChildData(cform.definitionKey, processKey);
	
		// Removals are gathered first and done after the scan, so the result set is never read
		// after rows have been removed from it.
		toRemove = new ArrayList();
		for (i = 0 ; i < formData.getRowCount() ; i++) {
			formData.goToRow(i);
	    
			removeit = true;
			if (rows != null) {
				for (j = 0 ; j < rows.size() ; j++) {
					row = (ChildRow)rows.get(j);
					if (isMatch(formData, row)) {
						if (log.isInfoEnabled()) 
							log.info("replacecChildTableData: preserving: " + row.value);
						removeit = false;
						// Removing the matched request means one requested row keeps at most one
						// existing row; a second identical existing row is removed.
						rows.remove(j);
						break;
					}
				}
			}
		
			if (removeit) {
				key = new Long(formData.getLongValue(valueKeyColumnName));
				toRemove.add(key);
			}
		}
	
		// remove all the old rows
		for (i = 0 ; i < toRemove.size() ; i++) {
			
			key = (Long)toRemove.get(i);
			if (log.isInfoEnabled()) 
				log.info("replaceChildTableData: removing: " + key.toString());
			formOps.removeProcessFormChildData(cform.definitionKey, key);
		}
	    
		// The rows left in the list matched nothing and are added as new child rows.
		if (rows != null) {	
			// add all the new rows
			for (i = 0 ; i < rows.size() ; i++) {
				row = (ChildRow)rows.get(i);
		    
				if (log.isInfoEnabled()) 
					log.info("replaceChildTableData: adding: " + row.value);
					
				atts = new HashMap();
				for (j = 0 ; j < row.columns.size() ; j++) {
					ChildColumn col = (ChildColumn)row.columns.get(j);
					atts.put(col.name, col.value);
				}
				formOps.addProcessFormChildData(cform.definitionKey, processKey, atts);
			}
		}
		if (log.isInfoEnabled()) 
			log.info("replaceChildTableData: finished");

	}

	/**
	 * Return true if the columns in the result set match all the columns
	 * in the ChildRow.  The row had to be created via decompressChildRow
	 * so that it has column names that match the result set.
	 */
    private boolean isMatch(tcResultSet data, ChildRow row) {

		int i;
		ChildColumn col;
		List cols;
		String value;
		boolean match = false;
	
		// A row with no columns never matches. A column that cannot be read is logged and does not
		// by itself break the match.
		cols = row.columns;		
		if (cols != null && cols.size() > 0) {
			match = true;
			for (i = 0 ; i < cols.size() ; i++) {
				col = (ChildColumn)cols.get(i);
				try {
					value = data.getStringValue(col.name);
					if (!isEqual(value, col.value)) {
						match = false;
			    		break;
					}
				}
				catch (Throwable t) {
					if ( log.isErrorEnabled() ) 
						log.error(t.getMessage(), t);
				}
			}
		}
	
		return match;
	}

	/** 
	 * A more lenient equal, just making sure we handle the case
	 * where one value is empty or null and the other is not.
	 */
    private boolean isEqual(String s1, String s2) {
		boolean eq;

		eq = false;
	
		// Null and empty count as equal: ("", null) is true, ("a", "a") is true, and (null, "x")
		// is false.
		if (s1 != null && s1.length() != 0) {
	    	if (s2 != null)
				eq = s1.equals(s2);
		}
		else
	    	eq = (s2 == null || (s2.length() == 0));

		return eq;
	}
	
    private boolean isNull(Object value) {
		boolean isnull;
		Collection col;
	    
		isnull = false;
		if (value == null)
		    isnull = true;
		else if (value instanceof Collection) {
		    col = (Collection)value;
		    isnull = col.size() == 0;
		}
		else {
		    isnull = value.toString().length() == 0;
		}

		return isnull;
    }

	/**
	 * Gets the userKey for the userLogin
	 * @param userName, userlogin
	 * @return userKey
	 * @throws Exception
	 */
	 private long getUserKey(String userName) 
	 throws Exception { 
		 
		 // Returns Users.Key from the first row found for this login, or 0 when there is none.
		 // Callers treat any value of 0 or less as a missing user.
		 long userKey = 0;
		 
		 Map userAttribut = new HashMap();
		 userAttribut.put("Users.User ID", userName);
		 tcUserOperationsIntf ops = _context.getUserOperations();
		 tcResultSet result = ops.findUsers(userAttribut);
		 
		 if (result != null && !result.isEmpty()) {
			 userKey = result.getLongValue("Users.Key");
		 }
		 
		 return userKey;
	 }
	 
	 // -------------------- User listing methods

    /**
     * Get the list of users in this instance of OIM
     */
	public List getUsers() throws Exception {

		int i;
		String name;
		List users;
		tcResultSet rs;
		tcUserOperationsIntf ops;
		Map filter;
		String OIM_USER_TYPE = null;
		users = new ArrayList();

		rs = null;
		ops = _context.getUserOperations();
		// The OIM_USER_TYPE property set to ALL (ignoring case) lists every user through a
		// wildcard login filter. Any other value, or none, lists only active users. The result is
		// a list of logins.
		OIM_USER_TYPE=_context.getPropertyValue("OIM_USER_TYPE");
		filter = new HashMap();
		if ((OIM_USER_TYPE != null) && OIM_USER_TYPE.equalsIgnoreCase("ALL") ) {
			log.info("Getting All OIM Users");
			filter.put("Users.User ID", "*");
			rs = ops.findAllUsers(filter);
		}
		else {
			log.info("Getting only active OIM Users:");
			rs = ops.getActiveUsers(filter);
		}
	
		if (rs != null) {
			for (i = 0 ; i < rs.getRowCount() ; i++) {
			    rs.goToRow(i);
			    name = rs.getStringValue("Users.User ID");
			    users.add(name);
			}
		}
	
		return users;
    }

    /**
     * Get a summary description of users in this instance of OIM.
     * This will be a List containing a list of strings: the user
     * name, the first name and the last name.
     */
	public List getUsersSummary() throws Exception {

		int i;
		List users;
		tcResultSet rs;
		tcUserOperationsIntf ops;
		Map filter;
		String OIM_USER_TYPE;
		OIM_USER_TYPE=null;
		
		users = new ArrayList();

		rs = null;
		ops = _context.getUserOperations();
		// Same user selection as getUsers, but each entry is a three-element list of login, first
		// name and last name, in that order.
		OIM_USER_TYPE=_context.getPropertyValue("OIM_USER_TYPE");
		filter = new HashMap();
		if ((OIM_USER_TYPE != null) &&
			( OIM_USER_TYPE.equalsIgnoreCase("ALL")))
		{
			if (log.isInfoEnabled())
				log.info("Getting all OIM Users");
			filter.put("Users.User ID", "*");
			rs = ops.findAllUsers(filter);
		}
		else {
			if (log.isInfoEnabled())
				log.info("Getting only active OIM Users");
			rs = ops.getActiveUsers(filter);

		}

		if (rs != null) {
			for (i = 0 ; i < rs.getRowCount() ; i++) {
			rs.goToRow(i);

		    long key = rs.getLongValue("Users.Key");
            String name = rs.getStringValue("Users.User ID");
            String first = rs.getStringValue("Users.First Name");
            String last = rs.getStringValue("Users.Last Name");
		    List user = new ArrayList();
		    user.add(name);
		    user.add(first);
		    user.add(last);
		    users.add(user);
		  }
		}
	
		return users;
	}

	// -------------------- User fetch methods
	
	/**
	 * Return a String value from a tcResultSet column, or null
	 * if it has no value.
	 */
	public String getString(tcResultSet result, String col) {
		String value;
	    
		value = null;
		// Empty strings are returned as null, and any Throwable while reading is logged and gives
		// null, so callers only need a null check.
		try {
		    value = result.getStringValue(col);
		    if (value != null) {
			if (value.length() == 0)
			    value = null;
		    }
		}
		catch (Throwable t) {
		    if (log.isErrorEnabled()) {
				log.error("Unable to get string value for column: " + col);
		    	log.error(t.getMessage(), t);
		    }
		}

		return value;
    }

	/**
	 * Return a Date value from a tcResultSet column, or null
	 * if it has no value.
	 */
	public Date getDate(tcResultSet result, String col) {
		Date value;
	    
		value = null;
		// Any Throwable while reading the date is logged and gives null.
		try {
		    value = result.getDate(col);
		}
		catch (Throwable t) {
		    if (log.isErrorEnabled()) {
				log.error("Unable to get date value for column: " + col);
		    	log.error(t.getMessage(), t);
		    }
		}

		return value;
    }

	/**
	 * Add a String value to an object if not null.
	 */
    private void addString(Map obj, String name, tcResultSet result, 
						   String col) {
		String value;
	
		// Absent or empty values are left out of the map rather than stored as null.
		value = getString(result, col);
		if (value != null)
			obj.put(name, value);
    }

	/**
	 * Add a Date value to an object if not null.
	 */
    private void addDate(Map obj, String name, tcResultSet result, 
						   String col) {
		Date value;
	
		value = getDate(result, col);
		if (value != null) {
	    	obj.put(name, value); 
		}
    }

	/**
	 * Find an account object with a specific resource name.
	 */
	private Map findAccount(List accounts, String name) {

		int i;
		Map m;
		String n;
		Map found;
	
		found = null;
		if (accounts != null) {
	    	for (i = 0 ; i < accounts.size() ; i++) {
				m = (Map)accounts.get(i);
				n = (String)m.get("resource");
				if (name.equals(n)) {
		    		found = m;
		    		break;
				}
	    	}
		}

		return found;
    }
  
    /**
     * Get a user object with attributes, groups, and resource accounts.
     */
    public Map getUser(String name) 
	throws Exception {

    	int nrows, row, field;
    	long processKey, formKey, childFormDefinitionKey;
    	int formVersion, childFormVersion;
    	long userKey;
    	String id, key;
		String status;
    	String column, label, type, attname;
    	List names, accounts, warnings;
    	Map user, account;
    	tcResultSet result, groups, resources, formFields, formData, childForms;
    	tcUserOperationsIntf userOps;
    	tcFormInstanceOperationsIntf formOps;
    	tcFormDefinitionOperationsIntf formdefOps;
		OIMContext.OIMResource resource;

		// Builds the user map: all user columns except Users.Row Version, a group name list, and
		// an "accounts" list with one map per resource object. Each account holds status fields,
		// process form columns and child rows compressed into delimited strings. An unknown login
		// throws.
		user = new HashMap();

		if (log.isInfoEnabled())
			log.info("getUser: " + name);

		userOps = _context.getUserOperations();
        formOps = _context.getFormOperations();
    	formdefOps = _context.getFormDefOperations();
    	
		Map atts = new HashMap();
		atts.put("Users.User ID", name);
		result = userOps.findUsers(atts);
		if (result == null || result.isEmpty()) {
	    	throw new Exception("Unknown user: " + name);
		}
		
		userKey = result.getLongValue("Users.Key");
        
		// set all the identity attributes
		String[] columnNames = result.getColumnNames();
		// Any column whose name contains "Date" is read as a Date; every other column is read as a
		// String.
		for (int i = 0; i < columnNames.length; i++) {
	    	String cname = columnNames[i];
	    	if (!cname.equals("Users.Row Version")) {
				if (cname.indexOf("Date") >= 0) {
		    		addDate(user, cname, result, cname);
				}
				else {
		    		addString(user, cname, result, cname);
				}
	    	}
		}
    	
		// groups
		groups = userOps.getGroups(userKey);
		// The group list is added only when the user has at least one group.
		nrows = groups.getRowCount();
		if (nrows > 0) {
		    names = new ArrayList();
		    for (row = 0 ; row < nrows ; row++) {
				groups.goToRow(row);
				names.add(groups.getStringValue("Groups.Group Name"));
		    }
		    user.put("Groups.Group Name", names);
		}

		// now the resource accounts
		Map resourcesProcessed = new HashMap();
		resources = userOps.getObjects(userKey);
		nrows = resources.getRowCount();
		if (nrows > 0) {
			accounts = new ArrayList();
			user.put("accounts", accounts);

	    	for (row = 0;  row < nrows ; row++) {
	        
				resources.goToRow(row);
		
				// filter on some predetermined status
				status = getString(resources, "Objects.Object Status.Status");
	
				// Objects whose status the context filters out are skipped entirely.
				if (_context.isFilteredStatus(status)) {
					if ( log.isInfoEnabled() ) 
			    		log.info("Ignoring resource with status: " + status);
		    		continue;
				}
		
	    		processKey = resources.getLongValue("Process Instance.Key");
	
				String resname = getString(resources, "Objects.Name");
				resource = _context.getResource(resname);
				if (resource == null) {
					if ( log.isErrorEnabled() ) 
						log.error("No OIMResource for " + resname);
				}

				// Get the identity attribute of this application
				id = getAccountId(resources, resource);
				// getAccountId gives null when the resource is unknown to the context or has no
				// identity attribute, so such objects are never returned.
				if (id == null) {
					if ( log.isWarnEnabled() ) 
						log.warn("Unable to determine identity for account on resource " + resname);
				} else {
					// For example, resource R with id u1 gives the key "R:u1".
					key = resname + ":" + id;
	
					if ( log.isInfoEnabled() ) 
						log.info("Pondering: " + key);
		
					if (resourcesProcessed.get(key) != null) {
						if (log.isInfoEnabled()) 
							log.info("Resource with this id already processed");
					}
					else {
						// start building the account object
						account = new HashMap();
						// The account is added to the list before it is filled, so a later
						// exception leaves a partly filled entry in the map.
						accounts.add(account);
		    			resourcesProcessed.put(key, account);
		
						account.put("resource", resname);
	
	    				account.put("objectStatus", status);
						addString(account, "instanceStatus", resources, 
							  "Object Instance.Status");

			
						addString(account, "processStatus", resources, 
							  "Process Instance.Status");
	
	    				addString(account, "objectForm", resources, 
							  "Objects.Object Form Name");

	    				addString(account, "processForm", resources, 
							  "Process.Process Definition.Process Form Name");
		
						warnings = new ArrayList();
		
						// the form fields are sets of tuples
						formKey = formOps.getProcessFormDefinitionKey(processKey);
						// If the process form version is not found, version 0 is used and a
						// warning is stored on the account.
						formVersion = 0;
		
						// the next one may throw, catch and ignore,
						// but we'll be missing fields!
	
						try {
							formVersion = formOps.getProcessFormVersion(processKey);
						}
						catch (tcVersionNotFoundException e) {
	    					String msg = "Process form version not found";
	    					warnings.add(msg);
	    					if (log.isWarnEnabled()) 
								log.warn(msg);
						}
	
						formFields = null;
						formData = null;
		
						int formDataRows = 0;
						// Any failure here leaves formDataRows at 0, so no form fields are copied
						// and the message goes into the account's warnings.
						try {
							formFields = formdefOps.getFormFields(formKey, formVersion);
							formData = formOps.getProcessFormData(processKey);
							formDataRows = formData.getRowCount();
						}
						catch (Exception e) {
							String msg = e.getMessage();
							warnings.add(msg);
							if (log.isWarnEnabled()) 
								log.warn(msg, e);
						}
					
						if (formDataRows != 0) {
							if (formDataRows > 1) {
								log.warn("Resource with more than one process form data rows!");
							}
		
							// only interested in the first row!
							formData.goToRow(0);
							
							// Only the first data row is read. Each form field becomes an account
							// entry named after its column, and date-typed fields are read as
							// Date.
							for (field = 0 ; field < formFields.getRowCount() ; field++) {
			    				formFields.goToRow(field);
			    				column = getString(formFields, "Structure Utility.Additional Columns.Name");
								label = getString(formFields, "Structure Utility.Additional Columns.Field Label");
								type = getString(formFields, "Structure Utility.Additional Columns.Variant Type");
			    
								// password fields are not returned
								if(null == label || !label.equalsIgnoreCase("Password")) {
									// Fields labelled Password (ignoring case) are left out;
									// fields with no label are kept.
									Object value=null;
									if (type.equalsIgnoreCase("date")){
										value=getDate(formData, column);
									}
								else{
										value=getString(formData, column);
									}
									// Unlike addString, a missing value is stored as a null entry,
									// so every field name appears in the account.
									account.put(column, value);
								}
							}
						}
	    				
						// child forms are separate tables!
						// we have to use some representation that is compatable with
						// what we put to OIM in ChildRow.
						childForms = formOps.getChildFormDefinition(formKey, formVersion);
			
						// Each child form's rows are packed with compressChildRow(List) into the
						// same delimited form that decompressChildRow reads back on update.
						for (int formnum = 0 ; formnum < childForms.getRowCount() ; formnum++) {
			    			childForms.goToRow(formnum);
			    			String childFormName = childForms.getStringValue(CHILD_FORM_NAME_METACODE);
							childFormDefinitionKey = childForms.getLongValue(CHILD_FORM_DEFINITION_KEY_METACODE);
							childFormVersion = childForms.getIntValue(CHILD_FORM_VERSION_METACODE);
							
							OIMContext.ChildForm cform = null;
							List fieldsToReturn = null;
							
							if (resource != null)
							{
								cform = resource.getForm(childFormName);
								if (cform == null) {
		    						if (log.isErrorEnabled()) 
										log.error("Unexpected child form: " + childFormName);
								} 
								else {
									// Managed fields are preferred, then all fields, matching the
									// order used by decompressChildRow.
									fieldsToReturn = cform.managedFields;
									if (fieldsToReturn == null)
										fieldsToReturn = cform.fields;
								}
							}
				
							List values = new ArrayList();

							// formData is reused for the child table here; the parent form's first
							// row is no longer needed at this point.
							formData = formOps.getProcessFormChildData(childFormDefinitionKey, processKey);
							for (int dataRow = 0 ; dataRow < formData.getRowCount() ; dataRow++) {
								formData.goToRow(dataRow);
		
			    				// build up a List<String> for each row, the compressChildRow
			    				// routines will create the dilimited String value we send back
			    				List tokens = new ArrayList();
								
								if (fieldsToReturn != null)
								{
									for (int fnum = 0 ; fnum < fieldsToReturn.size() ; fnum++) {
										OIMContext.FormField f = (OIMContext.FormField)fieldsToReturn.get(fnum);
										tokens.add(getString(formData, f.name));
									}
								}
								else	
								{
									// Without a child form definition, columns are named from the
									// parent process form's field list in formFields.
									for (int fnum = 0 ; fnum < formFields.getRowCount() ; fnum++) {
	        				
										formFields.goToRow(fnum);
										String fname = getString(formFields, "Structure Utility.Additional Columns.Name");
										tokens.add(getString(formData, fname));
									}
								}
		
								values.add(compressChildRow(tokens));
							}
		
							if (values.size() > 0) {
								// The attribute is named after the child table, with ":" and the
								// suffix appended when the definition has one. Tables without rows
								// are left out.
								attname = childFormName;
								// if we know the original suffix, name it that way
								if (cform != null && cform.suffix != null)
									attname = attname + ":" + cform.suffix;
								
								account.put(attname, values);
							}
						}
	
						if (warnings != null && warnings.size() > 0) {
							// Warnings collected while reading forms are returned under the
							// IIQWarnings key.
							account.put("IIQWarnings", warnings);
						}
					}
				}
			}
	    }
    	
    	return user;
	}

	/**
	 * Reads the identity attribute from the first row of the object's process form. It returns
	 * null when the resource is null or has no identity attribute.
	 */
	private String getAccountId(tcResultSet object, 
								OIMContext.OIMResource resource) throws Exception {

		String id;

		id = null;
	
	    if (resource != null && resource.identityAttribute != null)
			id = getProcessField(object, resource.identityAttribute);
	    
		return id;
	}

    /**
     * Appends text lines describing the user, its groups, and for each resource object its row,
     * its process form definition and data, and each child form's definition and data. Unlike
     * getUser, no status filter is applied. Failures reading form fields or form data are logged
     * and skipped, but failures for child forms propagate.
     */
    public void renderUser(String name, List lines) 
	throws Exception {

    	int nrows, row;
    	long processKey, formKey, childFormDefinitionKey;
    	int formVersion, childFormVersion;
    	long userKey;
    	tcResultSet result, groups, resources, formFields, formData, childForms, childData;
    	tcUserOperationsIntf userOps;
    	tcFormInstanceOperationsIntf formOps;
    	tcFormDefinitionOperationsIntf formdefOps;

		userOps = _context.getUserOperations();
        formOps = _context.getFormOperations();
    	formdefOps = _context.getFormDefOperations();
    	
		Map atts = new HashMap();
		atts.put("Users.User ID", name);
		
		result = userOps.findUsers(atts);
		if (result == null || result.isEmpty()) {
	    	throw new Exception("Unknown user: " + name);
		}
		// The context turns each result set into lines; the user is rendered before its key is
		// read.
		_context.renderResult("User", null, result, lines);
		
		userKey = result.getLongValue("Users.Key");
	
		// groups
		groups = userOps.getGroups(userKey);
		_context.renderResult("Groups", "Group", groups, lines);

		// now the resource accounts
		resources = userOps.getObjects(userKey);
		// The header line is added only when the user has at least one object.
		nrows = resources.getRowCount();
		if (nrows > 0) {
			lines.add("*** Resurces ************************************");

	    	for (row = 0;  row < nrows ; row++) {

				resources.goToRow(row);
		
				_context.renderResultRow("Resource", resources, lines);
				
	    		processKey = resources.getLongValue("Process Instance.Key");
	
				// the form fields are sets of tuples
				formKey = formOps.getProcessFormDefinitionKey(processKey);

				// the next one may throw, catch and ignore,
				// but we'll be missing fields!

				formVersion = 0;
				// As in getUser, a missing form version falls back to 0, with a warning logged
				// only.
				try {
					formVersion = formOps.getProcessFormVersion(processKey);
				}
				catch (tcVersionNotFoundException e) {
	    			String msg = "Process form version not found";
	    			if (log.isWarnEnabled()) 
						log.warn(msg);
				}

				try {
					formFields = formdefOps.getFormFields(formKey, formVersion);
					_context.renderResult(null, "Process Form Definition", formFields, lines);
				}
				catch (Exception e) {
					String msg = "getFormFields: " + e.getMessage();
					if (log.isWarnEnabled()) 
						log.warn(msg, e);
				}

				// get the process form data
				try {
					formData = formOps.getProcessFormData(processKey);
					_context.renderResult(null, "Process Form Data", formData, lines);
				}
				catch (Exception e) {
					String msg = "getProcessFormData: " + e.getMessage();
					if (log.isWarnEnabled()) 
						log.warn(msg, e);
				}
				
				// child forms are separate tables!
				childForms = formOps.getChildFormDefinition(formKey, formVersion);
				
				// Child form definition and data are read with the child's own definition key and
				// version.
				for (int formnum = 0 ; formnum < childForms.getRowCount() ; formnum++) {
			    	childForms.goToRow(formnum);

					_context.renderResultRow("Process Child Form", childForms, lines);

			    	String childFormName = childForms.getStringValue(CHILD_FORM_NAME_METACODE);
					childFormDefinitionKey = childForms.getLongValue(CHILD_FORM_DEFINITION_KEY_METACODE);
					childFormVersion = childForms.getIntValue(CHILD_FORM_VERSION_METACODE);
					
					formFields = formdefOps.getFormFields(childFormDefinitionKey, childFormVersion);
					_context.renderResult(null, "Child Form Definition", formFields, lines);

					childData = formOps.getProcessFormChildData(childFormDefinitionKey, processKey);
					_context.renderResult(null, "Child Form Data", childData, lines);
				}

	    	} // end of the resources
		}
    }

    /**
     * Convenience overload that collects the rendered lines into a new list.
     */
    public List renderUser(String name) 
	throws Exception {
    	
    	List lines = new ArrayList();

    	renderUser(name, lines);
		
		return lines;
	}

    /**
     * Renders the user and hands the lines to the context for printing.
     */
    public void printUser(String name) 
	throws Exception {
    	
    	List lines = new ArrayList();
    	renderUser(name, lines);
    	_context.printLines(lines);
	}

	/**
	 * One non-empty column of a decompressed child row. name is the form field name, so it can be
	 * used as the result set column in isMatch and as the attribute key when adding rows.
	 */
	public class ChildColumn {
		public String name;
		public String value;
	}

	/**
	 * A decompressed child row: value keeps the original delimited string for log messages, and
	 * columns holds only the non-empty columns.
	 */
	public class ChildRow {
		public String value;
		/**
		 * Never empty once a row is returned, because decompressChildRow returns null instead of a
		 * row without columns.
		 */
		List columns;
	}
}
