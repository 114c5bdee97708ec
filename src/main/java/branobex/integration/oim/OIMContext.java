/*
 * Reads resource definitions from an identity-management server through a tcUtilityFactory and
 * turns them into plain Java objects. Settings come from a properties file on the classpath, which
 * is loaded once and cached. getUtilityFactory copies some of those settings into system
 * properties before it builds the factory, and each operations getter asks that factory for its
 * interface once, then caches it. getManagedResources follows each assignable object to its
 * process, process form, latest form version, fields and child forms, then applies per-resource
 * settings whose key prefix is found by searching property values for the resource name. The
 * render and print methods format result sets as text lines for diagnostics, and shutdown closes
 * the factory while leaving the property and resource caches in place.
 */
package branobex.integration.oim;

import Thor.API.Operations.tcAccessPolicyOperationsIntf;
import Thor.API.Operations.tcFormDefinitionOperationsIntf;
import Thor.API.Operations.tcFormInstanceOperationsIntf;
import Thor.API.Operations.tcGroupOperationsIntf;
import Thor.API.Operations.tcLookupOperationsIntf;
import Thor.API.Operations.tcObjectOperationsIntf;
import Thor.API.Operations.tcProvisioningOperationsIntf;
import Thor.API.Operations.tcUserOperationsIntf;
import Thor.API.tcResultSet;
import Thor.API.tcUtilityFactory;

import com.thortech.xl.crypto.tcCryptoUtil;
import com.thortech.xl.crypto.tcSignatureMessage;
import com.thortech.xl.util.config.ConfigurationClient;

import java.io.InputStream;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OIMContext
{
	/**
	 * Shared by the nested static classes, whose debug methods log through it.
	 */
	private static Log log = LogFactory.getLog(OIMContext.class);
	
	/**
	 * Loaded through the class loader of this class by getProperties, so it must sit on that
	 * loader's classpath.
	 */
	public static final String PROPERTIES_FILE = "xellerate.properties";
	/**
	 * Names a property that holds a comma-separated list of statuses; isFilteredStatus adds them
	 * to the built-in STATUS_FILTERS.
	 */
	public static final String PROP_RESOURCE_STATUS_FILTER = "resourceStatusFilter";
	
	/**
	 * These names are passed to tcUtilityFactory.getUtility, and each getter casts the result to
	 * the interface it names, so a constant and its cast must stay paired.
	 */
	public static final String USER_OPERATIONS_CLASS_NAME =
		"Thor.API.Operations.tcUserOperationsIntf";
	public static final String FORM_DEFINITION_CLASS_NAME =
		"Thor.API.Operations.tcFormDefinitionOperationsIntf";
	public static final String FORM_INSTANCE_CLASS_NAME =
		"Thor.API.Operations.tcFormInstanceOperationsIntf";
	public static final String ACCESS_POLICY_OPERATIONS_CLASS_NAME =
		"Thor.API.Operations.tcAccessPolicyOperationsIntf";
	public static final String GROUP_OPERATIONS_CLASS_NAME =
		"Thor.API.Operations.tcGroupOperationsIntf";
	public static final String OBJECT_OPERATIONS_CLASS_NAME =
		"Thor.API.Operations.tcObjectOperationsIntf";
	public static final String LOOKUP_OPERATIONS_CLASS_NAME =
		"Thor.API.Operations.tcLookupOperationsIntf";
	public static final String PROVISIONING_OPERATIONS_CLASS_NAME =
		"Thor.API.Operations.tcProvisioningOperationsIntf";

    /**
     * Set by getProperties on first use and kept for the life of this object; shutdown does not
     * clear it.
     */
    Properties _properties;
	/**
	 * Built once by getUtilityFactory. After shutdown clears it, the next operations getter builds
	 * a new factory.
	 */
	tcUtilityFactory _factory;
	tcUserOperationsIntf _userOperations;
	tcFormInstanceOperationsIntf _formOperations;
	tcFormDefinitionOperationsIntf _formDefOperations;
	tcGroupOperationsIntf _groupOperations;
	tcAccessPolicyOperationsIntf _policyOperations;
	tcObjectOperationsIntf _objectOperations;
	tcLookupOperationsIntf _lookupOperations;
	tcProvisioningOperationsIntf _provisioningOperations;
	
	/**
	 * Caches filled on first use and not rebuilt afterwards: _managedResources by
	 * getManagedResources, _resourceMap by getResource from that list, and _statusFilters by
	 * isFilteredStatus.
	 */
	List _managedResources;
	Map _resourceMap;
	Map _statusFilters;
	String _childFormDelimiter;

	/**
	 * Statuses that isFilteredStatus treats as filtered whatever the property file holds.
	 */
	private String[] STATUS_FILTERS = { "Provisioning", "Revoked" };

    /**
     * The first call loads the file and logs every entry. Later calls return the cached Properties
     * without reading the file again.
     */
    public Properties getProperties()
        throws Exception
    {
        if (_properties == null)
        {
            InputStream inputStream = 
                this.getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);
            Properties props = new Properties();
            props.load(inputStream);
            inputStream.close();
            _properties = props;
            
            boolean overrideSecurity = false;
            if (overrideSecurity)
            {
                String javaSecurityProp = _properties.getProperty("javaasecurityprop");
                if (log.isInfoEnabled())
                    log.info("javaasecurityprop: " + javaSecurityProp);
                String javaSecurityConfigFilePath = 
                    _properties.getProperty("javasecurityconfigfilepath");
                if (log.isInfoEnabled())
                    log.info("securityconfigfilepath: " + javaSecurityConfigFilePath);
                System.setProperty(javaSecurityProp, javaSecurityConfigFilePath);
            }
            
            if (log.isInfoEnabled())
                log.info(PROPERTIES_FILE);

            // Only the key named exactly "password" has its value replaced before logging; every
            // other entry, userName included, is logged with its value.
            Enumeration names = _properties.propertyNames();
            while (names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                String value = _properties.getProperty(name);
                if (name.equals("password"))
                    value = "********";
                if (log.isInfoEnabled())
                    log.info(name + "=" + value);
            }
        }
        
        return _properties;
    }
    
	/**
	 * Goes through getProperties, so the first call of any kind loads the file. Each lookup is
	 * logged with its value.
	 */
	public String getPropertyValue(String name)
		throws Exception
	{
		Properties props = getProperties();
        String value = props.getProperty(name);
        if (log.isInfoEnabled())
            log.info("getPropertyValue: " + name + "=" + value);
        return value;
	}
	
	/**
	 * Reverse lookup that returns the key of the first entry whose value equals the argument. For
	 * example, with "hr=HR App" in the file, "HR App" yields "hr", and getManagedResources uses
	 * that as the prefix for keys such as "hr.id". A null argument returns null without loading.
	 * Properties iteration order is unspecified, so when several keys share a value, which one is
	 * returned is not defined.
	 */
	public String getPropertyNameWithValue(String value)
		throws Exception
	{
		String name = null;
		if (value != null)
		{
			Properties props = getProperties();
			Iterator it = props.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				Object o = entry.getValue();
				if (value.equals(o))
				{
					o = entry.getKey();
					if (o != null)
					{
						name = o.toString();
						break;
					}
				}
			}
		}
		
		if (log.isInfoEnabled())
			log.info("getPropertyNameWithValue: " + value + "->" + name);

		return name;
	}

	/**
	 * Uses the childFormDelimiter property, or defaults to the Java string "\\|", which is a
	 * regular expression matching a literal pipe. Any failure while reading properties is
	 * swallowed and also leads to the default. The result, default included, is cached, so a later
	 * successful load does not change it.
	 */
	public String getChildFormDelimiter() {
		if (_childFormDelimiter == null) {
			try {
				_childFormDelimiter = getPropertyValue("childFormDelimiter");
			} catch (Throwable t) {
				;
			}
			if (_childFormDelimiter == null)
				_childFormDelimiter = "\\|";
		}
		return _childFormDelimiter;
	}
	
	public tcUtilityFactory getUtilityFactory()
		throws Exception
	{
		if (_factory == null)
		{
			if (log.isInfoEnabled())
				log.info("Creating utility factory");

            // The four system properties are set from the file before the configuration client is
            // queried and the factory is built, so they are in place when both run.
            setSystemProperty("XL.HomeDir");
            setSystemProperty("java.security.auth.login.config");
            setSystemProperty("java.security.policy");
            setSystemProperty("java.naming.provider.url");

			ConfigurationClient.ComplexSetting complexSetting = 
				ConfigurationClient
				.getConfigurationClient()
				.getComplexSetting("Discovery.CoreServer");

			Properties env = complexSetting.getAllSettings();

            if (log.isInfoEnabled())
                log.info(env);

			Properties props = getProperties();
			String userName = props.getProperty("userName");
			String password = props.getProperty("password");

			// Credential login needs both userName and password. If either one is missing, for
			// example userName set but password absent, the signed-message path is taken.
			if ((userName != null) && (password != null))
			{
				if (log.isInfoEnabled())
					log.info("Using username/password authentication");

				_factory = new tcUtilityFactory(env, userName, password);
			}
			else
			{
				if (log.isInfoEnabled())
					log.info("Using signature authentication");

				// The signature path uses fixed arguments rather than values from the properties
				// file.
				tcSignatureMessage signature = tcCryptoUtil.sign("xelsysadm", "PrivateKey");
			
				_factory = new tcUtilityFactory(env, signature);
			}
		}

		return _factory;
	}
	
	/**
	 * Copies a file entry into the system property of the same name only when the entry exists. An
	 * absent key leaves any existing system property as it was.
	 */
	private void setSystemProperty(String name)
		throws Exception
	{
		String value = getPropertyValue(name);
		if (value != null)
			System.setProperty(name, value);
	}
	
	/**
	 * Builds the factory on demand and returns the untyped utility; each caller casts it to its
	 * interface.
	 */
	private Object getFactory(String name)
		throws Exception
	{
		tcUtilityFactory factory = getUtilityFactory();
		return factory.getUtility(name);
	}
	
	/**
	 * Every operations getter follows the same pattern: create the utility on first call, then
	 * reuse it until shutdown clears the field.
	 */
	public tcUserOperationsIntf getUserOperations()
		throws Exception
	{
		if (_userOperations == null)
			_userOperations = (tcUserOperationsIntf)getFactory(USER_OPERATIONS_CLASS_NAME);

		return _userOperations;
	}

	public tcFormInstanceOperationsIntf getFormOperations()
		throws Exception
	{
		if (_formOperations == null)
			_formOperations = (tcFormInstanceOperationsIntf)getFactory(FORM_INSTANCE_CLASS_NAME);

		return _formOperations;
	}

	public tcFormDefinitionOperationsIntf getFormDefOperations()
		throws Exception
	{
		if (_formDefOperations == null)
		{
			_formDefOperations =
				(tcFormDefinitionOperationsIntf)getFactory(FORM_DEFINITION_CLASS_NAME);
		}

		return _formDefOperations;
	}

	public tcGroupOperationsIntf getGroupOperations()
		throws Exception
	{
		if (_groupOperations == null)
			_groupOperations =
				(tcGroupOperationsIntf)getFactory(GROUP_OPERATIONS_CLASS_NAME);

		return _groupOperations;
	}

	public tcAccessPolicyOperationsIntf getAccessPolicyOperations()
		throws Exception
	{
		if (_policyOperations == null)
			_policyOperations =
				(tcAccessPolicyOperationsIntf)getFactory(ACCESS_POLICY_OPERATIONS_CLASS_NAME);

		return _policyOperations;
	}

	public tcObjectOperationsIntf getObjectOperations()
		throws Exception
	{
		if (_objectOperations == null)
			_objectOperations =
				(tcObjectOperationsIntf)getFactory(OBJECT_OPERATIONS_CLASS_NAME);

		return _objectOperations;
	}

	public tcLookupOperationsIntf getLookupOperations()
		throws Exception
	{
		if (_lookupOperations == null)
			_lookupOperations =
				(tcLookupOperationsIntf)getFactory(LOOKUP_OPERATIONS_CLASS_NAME);

		return _lookupOperations;
	}

	public tcProvisioningOperationsIntf getProvisioningOperations()
		throws Exception
	{
		if (_provisioningOperations == null)
			_provisioningOperations =
				(tcProvisioningOperationsIntf)getFactory(PROVISIONING_OPERATIONS_CLASS_NAME);

		return _provisioningOperations;
	}
	
	/**
	 * close runs first inside the same try block. If it throws, the exception is swallowed and the
	 * assignments after it are skipped, so the old references stay cached.
	 */
	public void shutdown()
	{
		try
		{
			if (_factory != null)
				_factory.close();
			_factory = null;
			_userOperations = null;
			_formOperations = null;
			_formDefOperations = null;
			_groupOperations = null;
			_policyOperations = null;
			_objectOperations = null;
			_lookupOperations = null;
			_provisioningOperations = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Appends a text dump of one resource to lines. The dump covers its assignable-object row, the
	 * row found by name through findObjects, its process, its process form, the form versions, the
	 * fields at the latest version and each child form's fields. A missing step adds a "***" line
	 * and stops descending rather than throwing.
	 */
	public void renderResource(String name, List lines)
		throws Exception
	{
		tcAccessPolicyOperationsIntf ops = getAccessPolicyOperations();
		
		tcResultSet assignableObjects = ops.getAssignableObjects();
		tcResultSet found = null;

		// Linear search by name. The cursor stays on the matching row, which is why found can be
		// read directly afterwards without another goToRow.
		for (int resrow = 0; resrow < assignableObjects.getRowCount(); ++resrow)
		{
			assignableObjects.goToRow(resrow);
			String oname = assignableObjects.getStringValue("Objects.Name");
			if (oname.equals(name))
			{
				found = assignableObjects;
				break;
			}
		}

		// An unknown name adds one line and returns normally.
		if (found == null)
		{
			lines.add("*** Unknown resource: " + name);
		}
		else
		{
			lines.add("*** Resource: " + name + "********************************************");
			
			long resourceKey = found.getLongValue("Objects.Key");
			renderResultRow("tcAccessPolicyOperationsIntf.getAssignableObjects", found, lines);
			
			tcObjectOperationsIntf objectOps = getObjectOperations();
			Map args = new HashMap();
			args.put("Objects.Name", name);
			tcResultSet objResult = objectOps.findObjects(args);
			
			int rows = objResult.getRowCount();
			if (rows == 0)
			{
				lines.add("*** Unable to find the resource the other way");
			}
			else
			{
				// When several objects match the name, a warning line is added and only the first
				// row is rendered.
				if (rows > 1)
					lines.add("*** More than one resource found");
				objResult.goToRow(0);
				renderResultRow("tcObjectOperationsIntf.findObjects", objResult, lines);
			}
			
			tcResultSet result = objectOps.getProcessesForObject(resourceKey);
			if (result.isEmpty())
			{
				lines.add("*** Unable to get process form");
			}
			else
			{
				result.getLongValue("Process Definition.Key");
	
				long processFormKey = result.getLongValue("Structure Utility.Key");
	
				renderResult("Process Definition", null, result, lines);
	
				tcFormDefinitionOperationsIntf formOps = getFormDefOperations();
	
				Map atts = new HashMap();
				// findForms takes the key as a string in its filter map.
				atts.put("Structure Utility.Key", String.valueOf(processFormKey));
				result = formOps.findForms(atts);
	
				if (result.isEmpty())
				{
					lines.add("*** Unable to read process form");
				}
				else
				{
					renderResult("Process Form", null, result, lines);
	
					// Read the latest form version, then the child form
					// definitions with their own keys and versions.
	
					tcResultSet formVersions = formOps.getFormVersions(processFormKey);
					// If no versions come back, version 0 is used for the field and child-form
					// queries that follow, and the method continues.
					int formVersion = 0;
					if (formVersions.isEmpty())
					{
						lines.add("*** Unable to read form versions");
					}
					else
					{
						formVersion = formVersions.getIntValue("Structure Utility.Latest Version");
						renderResult("Process Form Versions", null, formVersions, lines);
					}
					
					tcResultSet formFields = formOps.getFormFields(processFormKey, formVersion);
					renderResult("Process Form Fields", null, formFields, lines);
	
					tcFormInstanceOperationsIntf formInstOps = getFormOperations();
	
					tcResultSet childForms = formInstOps.getChildFormDefinition(processFormKey, formVersion);
					renderResult("Process Child Forms", null, childForms, lines);
					
					// Each child form row supplies its own definition key and version, which
					// select its fields instead of the parent form's.
					for (int formrow = 0; formrow < childForms.getRowCount(); ++formrow)
					{
						childForms.goToRow(formrow);
						String childFormName = childForms.getStringValue("Structure Utility.Table Name");
						long childFormDefinitionKey = childForms.getLongValue("Structure Utility.Child Tables.Child Key");
						int childFormVersion = childForms.getIntValue("Structure Utility.Child Tables.Child Version");
						formFields = formOps.getFormFields(childFormDefinitionKey, childFormVersion);
						renderResult("Child Form: " + childFormName, null, formFields, lines);
					}
				}
			}
		}
	}
	
	public List renderResource(String name)
		throws Exception
	{
		List lines = new ArrayList();
		renderResource(name, lines);
		return lines;
	}
	
	/**
	 * Renders into a fresh list and writes each line to standard output.
	 */
	public void printResource(String name)
		throws Exception
	{
		List lines = new ArrayList();
		renderResource(name, lines);
		printLines(lines);
	}
	
	/**
	 * Built once and cached, including when the list is empty. Each assignable object becomes an
	 * OIMResource, and its form definitions are read inside a try block. If that read throws, the
	 * resource is removed from the list, but the prefix-based configuration below still runs on
	 * the removed object before the next row.
	 */
	public List getManagedResources()
		throws Exception
	{
		if (_managedResources == null)
		{
			List resources = new ArrayList();
			
			tcAccessPolicyOperationsIntf ops = getAccessPolicyOperations();
			
			tcResultSet assignableObjects = ops.getAssignableObjects();
	
			for (int resrow = 0; resrow < assignableObjects.getRowCount(); ++resrow)
			{
				assignableObjects.goToRow(resrow);
	
				// The resource is added before its details are read so that the catch block can
				// take it back out.
				OIMResource resource = new OIMResource();
				resource.name = assignableObjects.getStringValue("Objects.Name");
				resource.key = assignableObjects.getLongValue("Objects.Key");
				resources.add(resource);
				if (log.isInfoEnabled())
				{
					log.info("-------------------------------------------------");
					log.info("Loading managed resource: " + resource.name);
				}
				
				try {
					tcObjectOperationsIntf objectOps = getObjectOperations();
			
					tcResultSet result = objectOps.getProcessesForObject(resource.key);
					if (result.isEmpty())
					{
						if (log.isErrorEnabled())
							log.error("Unable to get process for resource: " + resource.name);
					}
					else
					{
						resource.processKey = result.getLongValue("Process Definition.Key");
						resource.processFormKey = result.getLongValue("Structure Utility.Key");
			
						Map atts = new HashMap();
						// The process form key links the process to its form definition and is
						// passed to findForms as a string.
						atts.put("Structure Utility.Key", String.valueOf(resource.processFormKey));
						
						tcFormDefinitionOperationsIntf formOps = getFormDefOperations();
						result = formOps.findForms(atts);
						
						if (result.isEmpty())
						{
							if (log.isErrorEnabled())
								log.error("Unable to read process form for resource: " + resource.name);
						}
						else
						{
							resource.processFormName = result.getStringValue("Structure Utility.Table Name");
							resource.processFormType = result.getStringValue("Structure Utility.Form Type");
							
							tcResultSet formVersions = formOps.getFormVersions(resource.processFormKey);
							// Version 0 is the fallback when no versions are returned, as in
							// renderResource.
							int formVersion = 0;
							if (formVersions.isEmpty())
							{
								if (log.isErrorEnabled())
									log.error("Unable to read process form versions: " + resource.name);
							}
							else
							{
								formVersion = formVersions.getIntValue("Structure Utility.Latest Version");
							}
							
							tcResultSet formFields = formOps.getFormFields(resource.processFormKey, formVersion);
			
							// The fields list is created only when a row exists, so a form without
							// fields leaves resource.fields null; later code checks for null.
							for (int fieldrow = 0; fieldrow < formFields.getRowCount(); ++fieldrow)
							{
								formFields.goToRow(fieldrow);
								FormField field = new FormField();
								// getString turns both empty values and read failures into null.
								field.name = getString(formFields, "Structure Utility.Additional Columns.Name");
								field.label = getString(formFields, "Structure Utility.Additional Columns.Field Label");
								field.type = getString(formFields, "Structure Utility.Additional Columns.Variant Type");
								if (resource.fields == null)
									resource.fields = new ArrayList();
								resource.fields.add(field);
							}
			
							tcFormInstanceOperationsIntf formInstOps = getFormOperations();
							// Child forms are found from the parent form's key and version. Each
							// child's own key and version then select its fields.
							tcResultSet childForms = formInstOps.getChildFormDefinition(resource.processFormKey, formVersion);
							
							for (int formrow = 0; formrow < childForms.getRowCount(); ++formrow)
							{
								childForms.goToRow(formrow);
								ChildForm form = new ChildForm();
								form.name = childForms.getStringValue("Structure Utility.Table Name");
								form.label = childForms.getStringValue("Structure Utility.Description");
								form.definitionKey = childForms.getLongValue("Structure Utility.Child Tables.Child Key");
								form.definitionVersion = childForms.getIntValue("Structure Utility.Child Tables.Child Version");
								if (resource.forms == null)
									resource.forms = new ArrayList();
								resource.forms.add(form);
								
								formFields = formOps.getFormFields(form.definitionKey, form.definitionVersion);
								for (int fieldrow = 0; fieldrow < formFields.getRowCount(); ++fieldrow)
								{
									formFields.goToRow(fieldrow);
									FormField childField = new FormField();
									childField.name = getString(formFields, "Structure Utility.Additional Columns.Name");
									childField.label = getString(formFields, "Structure Utility.Additional Columns.Field Label");
									childField.type = getString(formFields, "Structure Utility.Additional Columns.Variant Type");
									if (form.fields == null)
										form.fields = new ArrayList();
									form.fields.add(childField);
								}
							}
						}
					}
				}
				catch (Throwable t) {
					// Catches any Throwable, so errors as well as exceptions drop just this
					// resource and loading continues with the next row.
					if (log.isErrorEnabled())
					{
						log.error("Unable to read definition of resource: " + resource.name);
						log.error(t.getMessage(), t);
					}
					resources.remove(resource);
				}
				
				// The resource name must appear as the value of some property, and that property's
				// key becomes the prefix. For example, "hr=HR App" with "hr.id=uid",
				// "hr.childForms=Roles" and "hr.Roles=roleName" sets identityAttribute to "uid"
				// and marks field roleName of form Roles as managed.
				String prefix = getPropertyNameWithValue(resource.name);
				if (prefix == null)
				{
					if (log.isWarnEnabled()) 
						log.warn("No prefix property defined for resource: " + resource.name);
				}
				else
				{
					String prop = prefix + ".id";
					String attname = getPropertyValue(prop);
					if (attname != null)
						resource.identityAttribute = attname;
					else if (log.isWarnEnabled()) 
						log.warn("No identity attribute defined for resource: " + resource.name);
					
					List formNames = null;

					prop = prefix + ".childForms";
					String value = getPropertyValue(prop);
					if (value != null)
						formNames = csvToList(value);

					// Missing child-form settings only warrant a warning when the resource
					// actually has child forms.
					if ((formNames == null) || (formNames.size() == 0))
					{
						if ((resource.forms != null) && log.isWarnEnabled())
							log.warn("No child form declarations for resource: " + resource.name);
					}
					else
					{
						// Add formdef for each managed form
						for (int i = 0; i < formNames.size(); i++)
						{
							String name = (String)formNames.get(i);

							// getForm builds its name map on first call, which is fine here
							// because resource.forms is complete by this point.
							ChildForm formdef = resource.getForm(name);
							if (formdef == null)
							{
								if (log.isWarnEnabled()) 
									log.warn("Undefined child form: " + name);
							}
							else
							{
								List fieldNames = null;
						
								prop = prefix + "." + name;
								value = getPropertyValue(prop);
								if (value != null)
									fieldNames = csvToList(value);

								if ((fieldNames == null) || (fieldNames.size() == 0))
								{
									log.warn("Undefined field list for child form: " + name);
								}
								else
								{
									for (int j = 0; j < fieldNames.size(); j++)
									{
										// name is reused for the field name. The form name is not
										// needed again in this iteration once formdef has been
										// found.
										name = (String)fieldNames.get(j);
										// managedFields holds the same FormField objects as
										// fields, in property order. A name listed twice is added
										// twice.
										FormField field = formdef.getField(name);
										if (field != null)
										{
											if (formdef.managedFields == null)
												formdef.managedFields = new ArrayList();
											formdef.managedFields.add(field);
										}
										else if (log.isWarnEnabled()) 
										{
											log.warn("Undefined field: " + name);
										}
									}
								}
							}
						}
                   }
				   

					// Turn something like "X" into "X:x". This allows
					// old-style delimited key references to be used
					// for single-valued child forms.

					prop = prefix + ".oldChildFormNames";
					// Only a value of "true", in any case, turns this on. A form with exactly one
					// field takes that field's name as its suffix: a form Roles with a single
					// field roleName gets suffix "roleName", and getResourceObject then reports it
					// as "Roles:roleName". Other forms get an error log and no suffix.
					value = getPropertyValue(prop);
					if ((value != null) && value.equalsIgnoreCase("true") && (resource.forms != null))
					{
						for (int i = 0; i < resource.forms.size(); i++)
						{
							ChildForm form = (ChildForm)resource.forms.get(i);
							if ( (form.fields != null) && (form.fields.size() == 1) )
							{
								FormField field = (FormField)form.fields.get(0);
								if (log.isInfoEnabled())
									log.info("Oldschooling child form " + form.name + " with field suffix " + field.name);
								form.suffix = field.name;
							}
							else if (log.isErrorEnabled())
							{
								log.error("Unable to oldschoool child form " + form.name +
									" in resource " + resource.name);
							}
						}
					}
				}
					
				// Runs whether or not a prefix was found. It flags every child form that no
				// property assigned managed fields to.
				if (resource.forms != null)
				{
					for (int i = 0; i < resource.forms.size(); i++)
					{
						ChildForm form = (ChildForm)resource.forms.get(i);
						if ((form.managedFields == null) && log.isWarnEnabled())
							log.warn("No managed field list for child form " + form.name	+ " in resource " + resource.name);
					}
				}

				resource.debug();
			}
			
			_managedResources = resources;
		}
		
		return _managedResources;
	}
		
	/**
	 * The map is built once from the cached list. If two resources share a name, the later one
	 * wins. An unknown name returns null.
	 */
	public OIMResource getResource(String name)
		throws Exception
	{
		if (_resourceMap == null)
		{
			List resources = getManagedResources();
			_resourceMap = new HashMap();
			
			if (resources != null)
			{
				for (int i = 0; i < resources.size(); i++)
				{
					OIMResource res = (OIMResource)resources.get(i);
					_resourceMap.put(res.name, res);
				}
			}
		}
		
		return (OIMResource)_resourceMap.get(name);
	}
	
	/**
	 * Returns a new list on each call, in the same order as getManagedResources.
	 */
	public List getResourceNames()
		throws Exception
	{
		List names = new ArrayList();
		
		List resources = getManagedResources();
		if (resources != null)
		{
			for (int i = 0; i < resources.size(); i++)
			{
				OIMResource res = (OIMResource)resources.get(i);
				names.add(res.name);
			}
		}
		
		return names;
	}

	/**
	 * Describes a resource as nested maps under "name", "identityAttribute" and "fields". An
	 * unknown name yields a map holding only an empty "fields" list.
	 */
	public Map getResourceObject(String name)
		throws Exception
	{
		Map obj = new HashMap();
		List fields = new ArrayList();
		OIMResource resource = getResource(name);
		if (resource != null)
		{
			obj.put("name", resource.name);
			obj.put("identityAttribute", resource.identityAttribute);
		}

		if ((resource != null) && (resource.fields != null))
		{
			for (int i=0; i < resource.fields.size(); ++i)
			{
				FormField field = (FormField) resource.fields.get(i);
				Map formFields = new HashMap();
				formFields.put("name", field.name);
				formFields.put("label", field.label);
				formFields.put("type", field.type);

				// When a process-form field has the configured identity attribute's name, its
				// label is reported instead. For example, attribute "UD_HR_UID" with label "User
				// ID" becomes "User ID". Without a match, the raw attribute value, possibly null,
				// stays.
				if (field.name.equals(resource.identityAttribute)){
					obj.remove("identityAttribute");
					obj.put("identityAttribute", field.label);
				}
				fields.add(formFields);
			}
		}

		if ((resource != null) && (null != resource.forms))
		{
			for (int i=0; i < resource.forms.size(); ++i)
			{
				ChildForm form = (ChildForm) resource.forms.get(i);
				Map formInfo = new HashMap();
				String attname = "";
				if (form.name != null)
					attname = form.name;
					
				// Child forms are listed like fields with type "string". A form with a suffix is
				// named "form:suffix", so callers can use the old-style reference that getForm
				// accepts.
				if ((form != null) && (null != form.suffix))	
				{
					attname = attname + ":" + form.suffix;
					formInfo.put("name", attname);
				}
				else
					formInfo.put("name", form.name);

				formInfo.put("label", form.label);
				formInfo.put("type","string");
				fields.add(formInfo);
			}
		}
		obj.put("fields", fields);
		return obj;
	}

	// Reads a string column, treating an empty value or a read failure as null.
	public String getString(tcResultSet result, String col)
	{
		String value = null;
		// Failures are logged, not thrown, so callers cannot tell an unreadable column from an
		// empty one.
		try
		{
			value = result.getStringValue(col);
			if ((value != null) && (value.length() == 0))
				value = null;
		}
		catch (Throwable t)
		{
			if (log.isErrorEnabled())
			{
				log.error("Unable to get string value for column: " + col);
				log.error(t.getMessage(), t);
			}
		}
		
		return value;
	}
	
	/**
	 * Matching is exact and case-sensitive against the built-in statuses plus any from the
	 * property. For example, the property "Disabled, Waiting" makes "Disabled" filtered, but not
	 * "disabled". The set is built on first call and kept.
	 */
	public boolean isFilteredStatus(String status)
		throws Exception
	{
		if (_statusFilters == null)
		{
			String extra = getPropertyValue(PROP_RESOURCE_STATUS_FILTER);
			_statusFilters = new HashMap();
			
			for (int i = 0; i < STATUS_FILTERS.length; i++)
			{
				String value = STATUS_FILTERS[i];
				if (log.isInfoEnabled())
					log.info("Filtering status: " + value);
				_statusFilters.put(value, value);
			}
			
			List items = csvToList(extra);
			if (items != null)
			{
				for (int i = 0; i < items.size(); i++)
				{
					String value = (String)items.get(i);
					if (log.isInfoEnabled())
						log.info("Filtering status: " + value);
					_statusFilters.put(value, value);
				}
			}
		}
		
		return (_statusFilters.get(status) != null);
	}

	/**
	 * Splits on commas, trims each token and drops empty ones, so " a, ,b,, " gives ["a", "b"].
	 * Null input gives an empty list.
	 */
	public List csvToList(String src)
	{
		List list = new ArrayList();
		if (src != null)
		{
			StringTokenizer st = new StringTokenizer(src, ",");
			while (st.hasMoreElements())
			{
				String tok = st.nextToken().trim();
				if (tok.length() > 0)
					list.add(tok);
			}
		}
		return list;
	}

	/**
	 * Writes the header once, then each row. If rowHeader is null, the first row has no separator
	 * and later rows get a "---------" line, because the "---" placeholder is itself wrapped in
	 * "---". With three rows, rows two and three are each preceded by that line.
	 */
	public void renderResult(String header, String rowHeader, tcResultSet result, List lines)
		throws Exception
	{
		if (header != null)
			lines.add("***" + header + "******************************************");

		for (int i = 0; i < result.getRowCount(); ++i)
		{
			result.goToRow(i);
			renderResultRow(rowHeader, result, lines);
			if (rowHeader == null)
				rowHeader = "---";
		}
	}

	/**
	 * Renders the row at the current cursor, so the caller must position it first. VARCHAR and
	 * CHAR columns are read as strings, NUMERIC as long and DATE through java.sql.Date.toString.
	 * Any other type is tried as a string, and a failure is replaced by a message carrying the
	 * JDBC type code.
	 */
	public void renderResultRow(String header, tcResultSet rs, List lines)
		throws Exception
	{
		if (header != null)
			lines.add("---" + header + "---");

		String[] columnNames = rs.getColumnNames();
		for (int i = 0; i < columnNames.length; ++i)
		{
			String name = columnNames[i];
			
			String value;
			int type = rs.getColumnType(name);
			if (type == Types.VARCHAR)
			{
				value = rs.getStringValue(name);
			}
			else if (type == Types.NUMERIC)
			{
				long l = rs.getLongValue(name);
				value = ltoa(l);
			}
			else if (type == Types.CHAR)
			{
				value = rs.getStringValue(name);
			}
			else if (type == Types.DATE)
			{
				Date date = rs.getDate(name);
				value = date.toString();
			}
			else
			{
				try {
					value = rs.getStringValue(name);
				}
				catch (Throwable t)
				{
					value = "*** unable to read value of type " + itoa(type);
				}
			}

			lines.add(name + " = " + value);
		}
	}
	
	public String itoa(int value)
	{
		return Integer.toString(value);
	}
	
	public String ltoa(long value)
	{
		return Long.toString(value);
	}
	
	public void printResult(String header, String rowHeader, tcResultSet result)
		throws Exception
	{
		List lines = new ArrayList();
		renderResult(header, rowHeader, result, lines);
		printLines(lines);
	}
	
	/**
	 * A null list prints nothing.
	 */
	public void printLines(List lines)
		throws Exception
	{
		if (lines != null)
		{
			for (int i = 0; i < lines.size(); ++i)
				println(lines.get(i));
		}
	}
	
	public static void println(Object o)
	{
		System.out.println(o);
	}
	
	/**
	 * Prints every row as "column: value" pairs, reading every column as a string.
	 */
	private void dumpResult(tcResultSet res)
		throws Exception
	{
		String[] columns = res.getColumnNames();
		int rows = res.getRowCount();

		for (int i = 0; i < rows; ++i)
		{
			res.goToRow(i);

			for (int j = 0; j < columns.length; ++j)
			{
				String col = columns[j];
				System.out.println(col + ": " + res.getStringValue(col));
			}
		}
	}

    /**
     * One resource as getManagedResources fills it: object key, process and process-form keys,
     * process-form fields and child forms. Its public fields are assigned directly by OIMContext.
     */
    public static class OIMResource
    {
    	public String name;
    	public String identityAttribute;
    	public long key;
    	public long processKey;
    	public long processFormKey;
    	public String processFormName;
    	public String processFormType;
    	public List fields;
    	public List forms;
    	
    	/**
    	 * Lookup maps built from fields and forms on first use. Entries added to those lists
    	 * afterwards are not seen, and among duplicate names the last one wins.
    	 */
    	private Map _fieldMap;
    	private Map _formMap;
    	
    	public FormField getField(String name)
    	{
    		if (_fieldMap == null)
    		{
    			_fieldMap = new HashMap();
    			if (fields != null)
    			{
    				for (int i = 0; i < fields.size(); i++)
    				{
    					FormField field = (FormField)fields.get(i);
						_fieldMap.put(field.name, field);
    				}
    			}
    		}
    		
    		return (FormField)_fieldMap.get(name);
    	}
    	
    	/**
    	 * Tries an exact name first, then the old-style "form:field" form. The colon may be
    	 * neither the first nor the last character, the split is at the first colon, and the form
    	 * part is accepted only if its suffix equals the rest. For example, "Roles:roleName"
    	 * resolves when Roles has suffix "roleName"; with no suffix it logs an error and returns
    	 * null.
    	 */
    	public ChildForm getForm(String name)
		{
    		ChildForm form = null;
    		
    		if (_formMap == null)
    		{
    			_formMap = new HashMap();
    			if (forms != null)
    			{
    				for (int i = 0; i < forms.size(); i++)
    				{
    					ChildForm f = (ChildForm)forms.get(i);
						_formMap.put(f.name, f);
    				}
    			}
    		}

    		form = (ChildForm)_formMap.get(name);
    		
    		// Accept "form:suffix" references when the suffix matches the form's old-style suffix
    		if (form == null)
    		{
    			int colon = name.indexOf(":");
    			if ((colon > 0) && (colon < name.length()-1))
    			{
    				String formName = name.substring(0, colon);
    				String fieldName = name.substring(colon+1);

    				// The recursive lookup logs its own warning when the form part is unknown, so
    				// one miss can produce two warnings.
    				form = getForm(formName);
    				if ((form != null) && ((form.suffix == null) || !form.suffix.equals(fieldName)))
    				{
    					if (log.isErrorEnabled())
    						log.error("Unexpected child form suffix " + fieldName);
    					form = null;
    				}
    			}
    		}

    		if ((form == null) && log.isWarnEnabled()) 
			{
				log.warn("Undefined child form: " + name);
			}
    		
    		return form;
    	}

        /**
         * Logs at info level without checking whether info is enabled, then delegates to each
         * field and child form.
         */
        public void debug()
    	{
        	log.info("OIMResource: " + name);
        	log.info("  identityAttribute: " + identityAttribute);
        	log.info("  key: " + new Long(key).toString());
        	log.info("  processKey: " + new Long(processKey).toString());
        	log.info("  processFormKey: " + new Long(processFormKey).toString());
        	log.info("  processFormName: " + processFormName);
        	log.info("  processFormType: " + processFormType);
        	log.info("  Process Form Fields:");
        	
        	if (fields != null)
        	{
        		for (int i = 0; i < fields.size(); i++)
        		{
        			FormField f = (FormField)fields.get(i);
        			f.debug();
        		}
        	}
        	
        	log.info("  Child Forms:");
        	
        	if (forms != null)
        	{
        		for (int i = 0; i < forms.size(); i++)
        		{
        			ChildForm f = (ChildForm)forms.get(i);
        			f.debug();
        		}
        	}
    	}
    }

	/**
	 * A child form's name, label, definition key and version, and its fields read with that key
	 * and version. managedFields is the subset named in the prefix settings.
	 */
	public static class ChildForm
	{
		public String name;

		// Name of the single field, used for old-style "form:field" references
		public String suffix;

		public String label;
		public long definitionKey;
		public int definitionVersion;

		public List fields;
		/**
		 * Shares FormField objects with fields. It stays null when no property assigns managed
		 * fields.
		 */
		public List managedFields;
	    private Map _fieldMap;

		/**
		 * Same lazy name map as OIMResource.getField, with the same rule that later list changes
		 * are not seen.
		 */
		public FormField getField(String name)
	    {
	    	if (_fieldMap == null)
	    	{
	    		_fieldMap = new HashMap();
	    		if (fields != null)
	    		{
	    			for (int i = 0; i < fields.size(); i++)
	    			{
	    				FormField field = (FormField)fields.get(i);
						_fieldMap.put(field.name, field);
	    			}
	    		}
	    	}
	    	
	    	return (FormField)_fieldMap.get(name);
	    }

        public void debug()
    	{
        	log.info("    ChildForm: " + name);
        	if (suffix != null)
        		log.info("      suffix: " + suffix);
        	log.info("      label: " + label);
        	log.info("      definitionKey: " + new Long(definitionKey).toString());
        	log.info("      definitionVersion: " + new Integer(definitionVersion).toString());
        	
        	if (fields != null)
        	{
        		log.info("      Fields:");
        		for (int i = 0; i < fields.size(); i++)
        		{
        			FormField f = (FormField)fields.get(i);
        			f.debug();
        		}
        	}
        	
        	if (managedFields != null)
        	{
        		log.info("      Managed Fields:");
        		for (int i = 0; i < managedFields.size(); i++)
        		{
        			FormField f = (FormField)managedFields.get(i);
        			f.debug();
        		}
        	}
    	}
	}

    /**
     * One form column's name, label and variant type, each null when the column was blank or
     * unreadable.
     */
    public static class FormField
    {
    	public String name;
    	public String label;
    	public String type;
    	
        public void debug()
    	{
        	log.info("        Formfield: " + name + " type: " + type + " label: " + label);
    	}
    }
}
