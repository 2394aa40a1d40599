package com.teamcenter.tcss.ldap;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.server.core.api.authn.ppolicy.PasswordPolicyException;
import org.apache.directory.server.core.api.interceptor.context.BindOperationContext;
import org.apache.directory.server.core.api.interceptor.context.LookupOperationContext;
import org.apache.directory.server.core.authn.AuthenticationInterceptor;
import org.apache.directory.server.core.authn.Authenticator;
import org.apache.directory.server.core.authn.SimpleAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Augments the default authentication mechanism handled by Apache DS.
 */
public class ExtendedAuthenticationInterceptor extends AuthenticationInterceptor
{
    private static final Logger LOGGER = LoggerFactory.getLogger( ExtendedAuthenticationInterceptor.class );

    /**
     * Looks at the result of login attempt to determine lock status and act accordingly.
     *
     * @param ctx The bind operation context object
     * @throws LdapException
     */
    @Override
    public void bind( BindOperationContext ctx ) throws LdapException
    {
        // Determine whether the account is already locked before binding.
        // A PasswordPolicyException here means the account is already locked; it sets the flag
        // so a later failed bind does not send a second lock notice.
        boolean skipLockOut = false;
        try
        {
            checkLockStatus( getUserEntry( ctx.getDn() ) );
        }
        catch (PasswordPolicyException exp)
        {
            // expected; continue login
            skipLockOut = true;
        }
        catch (Exception e)
        {
            // A failed lookup also sets the flag, so no lock notice follows this bind whatever
            // its outcome.
            LOGGER.error( "Failed to determine password lock status for "+ ctx.getDn().getName() +" prior to binding." );
            skipLockOut = true;
        }

        try
        {
            super.bind( ctx );
        }
        catch (LdapException e)
        {
            // Only an account that was unlocked before this attempt is checked again, so notices
            // go out once, on the failure that causes the lock.
            if (!skipLockOut)
            {
                try
                {
                    checkLockStatus( getUserEntry( ctx.getDn() ) );
                }
                catch (PasswordPolicyException e2)
                {
                    // ctx.getEntry() is passed here, not the entry just looked up; the notice
                    // depends on that entry being set after a failed bind.
                    notifyOfPasswordLock( ctx.getEntry(), e2 );
                }
                catch (Exception e2)
                {
                    LOGGER.error( "Failed to determine password lock status for "+ ctx.getDn().getName() +" following binding failure." );
                }
            }
            // The caller still receives the original bind failure.
            throw e;
        }
    }

    /**
     * Checks the password policy for the given user entry. Raises exception if the password is locked.
     *
     * @param userEntry LDAP Entry
     * @throws PasswordPolicyException
     */
    private void checkLockStatus( Entry userEntry ) throws LdapException
    {
        // A DN with no matching entry is treated as not locked.
        if (userEntry == null)
        {
            return;
        }

        // Only the first SimpleAuthenticator is consulted; with none registered the check passes
        // silently.
        for (Authenticator authenticator : getAuthenticators()) {
            if (authenticator instanceof SimpleAuthenticator)
            {
                ((SimpleAuthenticator) authenticator).checkPwdPolicy( userEntry );
                break;
            }
        }
    }

	/**
	 * Retrieves a user entry matching the given DN.
     *
     * @param dn System DN
	 * @return Matching Entry
	 * @throws LdapException
	 */
    private Entry getUserEntry( Dn dn ) throws LdapException
	{
		// "*" and "+" request user and operational attributes, which the policy check needs to
		// see.
		LookupOperationContext lookupContext = new LookupOperationContext( directoryService.getAdminSession(), dn, "*", "+" );
		return directoryService.getPartitionNexus().lookup( lookupContext );
	}

    /**
     * Signals user that the account has been locked out.
     *
     * @param userEntry LDAP Entry
     * @param exp Reason for lock out
     */
    private void notifyOfPasswordLock( final Entry userEntry, final PasswordPolicyException exp )
    {
        final String msg = "User account "+ userEntry.getDn().getName() +" has been locked; Details: "+ exp.getMessage();
        // User notices go out before the configured addresses; a failure in one recipient is
        // logged and does not stop the rest.
        notifyUsers( userEntry.getDn().getName(), msg );
        notifyEmails( userEntry.getDn().getName(), msg );
    }

    /**
     * Emails a list of users regarding the account lock.
     *
     * @param userName Name of User
     * @param body Notification
     */
    private void notifyUsers( final String userName, final String body )
    {
        // Reads the policy loaded by TcSSAuthenticationInterceptor.init, so that interceptor must
        // have been initialised first.
        TcSSPasswordPolicyConfiguration config = (TcSSPasswordPolicyConfiguration) TcSSAuthenticationInterceptor.PASSWORD_POLICY_CONTAINER.getDefaultPolicy();
        List<String> recipients = config.getPwdLockNotifyUsers();
        for (String toUser : recipients)
        {
            try
            {
                // Each configured value is taken as a whole DN string; an entry without "email"
                // falls back to "emailAddress", and an entry with neither gets no mail.
                LookupOperationContext lookupContext = new LookupOperationContext( directoryService.getAdminSession(), new Dn( toUser ), "*" );
                Entry dnEntry = directoryService.getPartitionNexus().lookup( lookupContext );

                Attribute email = dnEntry.get( "email" ) != null ? dnEntry.get( "email" ) : dnEntry.get( "emailAddress" );
                if (email != null)
                {
                    for (Value value : email)
                    {
                        // Every value of the address attribute receives its own message; a null
                        // sender leaves the From header to the session defaults.
                        sendEmail( null, value.toString(), userName, body );
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error( "Failed to notify user "+ toUser + " regarding the following: \n"+ body + "\n Error: "+ e.getMessage() );
            }
        }
    }

    /**
     * Sends any notifications to the configured email addresses.
     *
     * @param userName Name of User
     * @param body Notification
     */
    private void notifyEmails( final String userName, final String body )
    {
        TcSSPasswordPolicyConfiguration config = (TcSSPasswordPolicyConfiguration) TcSSAuthenticationInterceptor.PASSWORD_POLICY_CONTAINER.getDefaultPolicy();
        List<String> recipients = config.getPwdLockNotifyEmails();
        for (String to : recipients)
        {
            // Failures in sendEmail are logged inside it, so one bad address does not stop the
            // loop.
            sendEmail( null, to, userName, body );
        }
    }

    /**
     * Sends an email notification based on the inputs.
     *
     * @param email Sender's Email
     * @param recipient Recipient's Email
     * @param subject Subject of the notification
     * @param message Message of the Notification
     */
    private void sendEmail( String email, String recipient, String subject, String message )
    {
        // System.getProperties() is the shared JVM property set, so setting the SMTP host here
        // changes it for the whole process.
        Properties properties = System.getProperties();
        TcSSPasswordPolicyConfiguration config = (TcSSPasswordPolicyConfiguration) TcSSAuthenticationInterceptor.PASSWORD_POLICY_CONTAINER.getDefaultPolicy();
        String emailServer = config.getPwdNotifyEmailServer();

        // A missing or blank server skips the send with a log entry instead of an exception, so a
        // failed bind still surfaces unchanged.
        if (emailServer == null || emailServer.trim().isEmpty())
        {
            LOGGER.error( "Email server was not specified. So email notification will not be sent." );
            return;
        }
        properties.setProperty( "mail.smtp.host", emailServer );

        // getDefaultInstance returns the JVM-wide session; properties given after its first
        // creation may not take effect.
        Session session = Session.getDefaultInstance( properties );
        try
        {
            MimeMessage emailMessage = new MimeMessage( session );

            if (email != null)
            {
                emailMessage.setFrom( new InternetAddress( email ) );
            }
            emailMessage.addRecipient( Message.RecipientType.TO, new InternetAddress( recipient ) );
            // The subject is the locked account's DN after a fixed prefix.
            emailMessage.setSubject( "USER ACCOUNT LOCKED: " + subject );
            emailMessage.setText( message );
            Transport.send( emailMessage );
        }
        catch (MessagingException e)
        {
            LOGGER.error( "Failed to send the following notification to " + recipient + " : \n\t" + message + "\n Email error: " + e.getMessage() );
        }

    }
}
