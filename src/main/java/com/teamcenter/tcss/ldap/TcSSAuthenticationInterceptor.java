package com.teamcenter.tcss.ldap;

import java.util.List;

import org.apache.directory.api.ldap.model.cursor.Cursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.StringValue;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.filter.EqualityNode;
import org.apache.directory.api.ldap.model.message.AliasDerefMode;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.util.Strings;
import org.apache.directory.server.core.api.DirectoryService;
import org.apache.directory.server.core.api.authn.ppolicy.PasswordPolicyException;
import org.apache.directory.server.core.api.interceptor.BaseInterceptor;
import org.apache.directory.server.core.api.interceptor.context.AddOperationContext;
import org.apache.directory.server.core.api.interceptor.context.ModifyOperationContext;
import org.apache.directory.server.core.api.interceptor.context.SearchOperationContext;
import org.apache.directory.server.core.api.partition.Partition;
import org.apache.directory.server.core.authn.ppolicy.PpolicyConfigContainer;
import org.apache.directory.server.core.partition.impl.btree.AbstractBTreePartition;
import org.apache.directory.server.xdbm.IndexEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the interceptor for password policies. It checks passwords of non-administrator
 * add and modify operations.
 *
 */
public class TcSSAuthenticationInterceptor extends BaseInterceptor
{
    private static final Logger LOG = LoggerFactory.getLogger( TcSSAuthenticationInterceptor.class );

    /**
     * Shared statically so ExtendedAuthenticationInterceptor can read the same policy; it stays
     * empty until init runs.
     */
    public static final PpolicyConfigContainer PASSWORD_POLICY_CONTAINER = new PpolicyConfigContainer();

    /**
	 * Initializes the interceptor and loads the password policy from the config partition.
	 *
	 * @param service Directory Service
	 * @throws LdapException
	 */
	@Override
	public void init( DirectoryService service ) throws LdapException
	{
	    Cursor<IndexEntry<String, String>> cursor = null;
	    try
	    {
	        // Everything here, including a missing partition, is wrapped into an LdapException so
	        // server start fails instead of running without a policy.
	        super.init( service );
	        LOG.info( "TcSSAuthenticationInterceptor init()" );

            // Locate Config partition
            AbstractBTreePartition partition = null;
            for (Partition part : service.getPartitions())
            {
                // Only the first partition with id "config" is used; a cast failure is also
                // reported as an init error.
                if (part.getId().equals( "config" ))
                {
                    partition = (AbstractBTreePartition) part;
                    break;
                }
            }

            if (partition == null)
            {
                throw new Exception( "Unable to locate TcSS configuration partition." );
            }

            // Specify the compiled filter
            EqualityNode filter = new EqualityNode( partition.getSchemaManager().getAttributeType( "objectClass" ), new StringValue( "tc-passwordPolicy" ) );

            // Build up the search context
            SearchOperationContext search_oc = new SearchOperationContext( null );
            // ONELEVEL limits matches to direct children of ou=config, so policy entries nested
            // deeper are ignored.
            search_oc.setAliasDerefMode( AliasDerefMode.NEVER_DEREF_ALIASES );
            search_oc.setDn( new Dn( "ou=config" ) );
            search_oc.setFilter( filter );
            search_oc.setScope( SearchScope.ONELEVEL );

            // Compute on the partition to retrieve matching entries
            cursor = partition.getSearchEngine().computeResult( partition.getSchemaManager(), search_oc ).getResultSet();


            // With no matching entry the empty configuration is still installed: no regex, empty
            // lists, no password attribute and no mail server.
            TcSSPasswordPolicyConfiguration config = new TcSSPasswordPolicyConfiguration();
            // Attributes from every matching entry are merged into one configuration; single-value
            // settings are overwritten by the last entry read, list settings accumulate.
            while (cursor.next())
            {
                Entry entry = partition.fetch( cursor.get().getId() );

                for (Attribute attribute : entry.getAttributes())
                {
                    // Attribute names compare case-insensitively against the name as written
                    // in the entry.
                    if (attribute.getUpId().equalsIgnoreCase( "ads-pwdattribute" ))
                    {
                        config.setPwdAttribute( attribute.getString() );
                    }
                    else if (attribute.getUpId().equalsIgnoreCase( "tc-pwdregex" ))
                    {
                        config.setPwdRegEx( attribute.getString() );
                    }
                    else if (attribute.getUpId().equalsIgnoreCase( "tc-pwdNotifyEmailServer" ))
                    {
                        config.setPwdNotifyEmailServer( attribute.getString() );
                    }
                    else if (attribute.getUpId().equalsIgnoreCase( "tc-pwdblacklist" ))
                    {
                        for (Value value : attribute)
                        {
                            config.getPwdBlacklist().add( value.toString() );
                        }
                    }
                    else if (attribute.getUpId().equalsIgnoreCase( "tc-pwdpatternsblacklist" ))
                    {
                        for (Value value : attribute)
                        {
                            config.getPwdPatternsBlacklist().add( value.toString() );
                        }
                    }
                    else if (attribute.getUpId().equalsIgnoreCase( "tc-pwdlocknotifyusers" ))
                    {
                        for (Value value : attribute)
                        {
                            config.getPwdLockNotifyUsers().add( value.toString() );
                        }
                    }
                    else if (attribute.getUpId().equalsIgnoreCase( "tc-pwdlocknotifyemails" ))
                    {
                        for (Value value : attribute)
                        {
                            config.getPwdLockNotifyEmails().add( value.toString() );
                        }
                    }
                    else if (attribute.getUpId().equalsIgnoreCase( "tc-pwdlocknotifysms" ))
                    {
                        for (Value value : attribute)
                        {
                            config.getPwdLockNotifySMS().add( value.toString() );
                        }
                    }
                }
            }
            // The policy is installed only after every entry has been read, so a failure part way
            // leaves the previous default in place.
            PASSWORD_POLICY_CONTAINER.setDefaultPolicy( config );
	    }
	    catch (Exception e)
	    {
	        LOG.error( "Failed to initialize TcSS authentication interceptor due to: "+ e.getLocalizedMessage() );
	        throw new LdapException( e );
	    }
	    finally
	    {
	        if (cursor != null)
	        {
	            // Closed in finally so the cursor is released even when init fails.
	            cursor.close();
	        }
	    }
	}

	/**
	 * Executes password checks prior to updating directory.
	 *
	 * @param mc Modify Context
	 * @throws LdapException
	 */
	@Override
	public void modify( ModifyOperationContext mc ) throws LdapException
	{
	    String password = null;

        // Skip if this is the admin; password quality checks don't apply.
        if (!mc.getSession().isAnAdministrator())
        {
            List<Modification> modItems = mc.getModItems();
            for (Modification modItem : modItems)
            {
                // Only the first modification that carries the password attribute is checked; any
                // later ones pass unvalidated.
                password = getPasswordFromAttribute( modItem.getAttribute() );
                if (password != null)
                {
                    break;
                }
            }

            if (password != null)
            {
                validatePassword( password );
            }
        }

		// The operation continues down the chain only if validation did not throw.
		next( mc );
	}

	/**
	 * Executes password checks prior to adding a new entry to the directory service.
	 *
	 * @param addContext Add Context
	 * @throws LdapException
	 */
	@Override
	public void add(AddOperationContext addContext) throws LdapException
	{
	    String password = null;

        // Skip if this is the admin; password quality checks don't apply.
        if (!addContext.getSession().isAnAdministrator())
        {
            Entry entry = addContext.getEntry();

            for (Attribute attribute : entry.getAttributes())
            {
                password = getPasswordFromAttribute( attribute );
                if (password != null)
                {
                    break;
                }
            }

            if (password != null)
            {
                validatePassword( password );
            }
        }

		next( addContext );
	}

	/**
	 * Checks if an arbitrary string meets the criteria specified by the default policy.
	 *
	 * @param password   An arbitrary string
	 * @throws PasswordPolicyException
	 */
    private void validatePassword( String password ) throws PasswordPolicyException
    {
        // Validate the password according to policy
        if (password != null)
        {
            // Blacklist check
            for (String blackListedPassword : ((TcSSPasswordPolicyConfiguration) PASSWORD_POLICY_CONTAINER.getDefaultPolicy()).getPwdBlacklist())
            {
                // Blacklist entries match whole passwords ignoring case, e.g. "Secret" is rejected
                // when "secret" is listed.
                if (password.equalsIgnoreCase( blackListedPassword ))
                {
                    throw new PasswordPolicyException( "Password is black-listed." );
                }
            }

            // Pattern check
            for (String blackListedPatternPassword : ((TcSSPasswordPolicyConfiguration) PASSWORD_POLICY_CONTAINER.getDefaultPolicy()).getPwdPatternsBlacklist())
            {
                // String.matches needs the pattern to cover the entire password, so "abc" matches
                // only "abc" itself; a pattern meant to find text anywhere needs ".*" on both
                // ends, and an invalid pattern throws PatternSyntaxException.
                if (password.matches( blackListedPatternPassword ))
                {
                    throw new PasswordPolicyException( "Password contains black-listed pattern." );
                }
            }

            // RegEx check
            String pwdRegEx = ((TcSSPasswordPolicyConfiguration) PASSWORD_POLICY_CONTAINER.getDefaultPolicy()).getPwdRegEx();
            // A null regex disables this check; when set, the whole password must match it.
            if (pwdRegEx != null && !password.matches( pwdRegEx ))
            {
                throw new PasswordPolicyException( "Password does not match the required pattern." );
            }
        }
    }

	/**
	 * Fetches the password policy configuration container.
	 *
	 * @return the password policy container
	 */
	public PpolicyConfigContainer geTcPwdPolicyContainer()
	{
		return PASSWORD_POLICY_CONTAINER;
	}

	/**
	 * Converts the attribute data to the expected string form.
	 *
	 * @param attribute Attribute object that returns the byte form of the string
	 * @return  String value otherwise null
	 * @throws LdapException
	 */
	private String getPasswordFromAttribute( Attribute attribute ) throws LdapException
	{
	    // Attribute types are compared, so any name or the OID matches. Only the first value is decoded
	    // as UTF-8; a null configured password attribute means no attribute ever matches, so no check runs.
	    return (attribute.getAttributeType().equals( schemaManager.getAttributeType( PASSWORD_POLICY_CONTAINER.getDefaultPolicy().getPwdAttribute() ) )) ? Strings.utf8ToString( attribute.getBytes() ) : null;
	}
}
