/*
 * Integration tests for the password-policy plug-in, run over real LDAP connections to an embedded
 * ApacheDS instance on port 10389, with mail delivered to an embedded GreenMail SMTP server.
 * startServers loads the shipped schema and config LDIF files as the administrator, then restarts
 * ApacheDS on the same layout so that the new start reads what was just written. Every test shares
 * that one server and mailbox, so each test adds users with its own uid and counts mail relative
 * to what had already arrived. The helpers bind, add inetOrgPerson users and check a refusal by
 * its diagnostic text.
 */
package com.teamcenter.tcss.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.mail.internet.MimeMessage;

import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapOperationException;
import org.apache.directory.api.ldap.model.ldif.LdifEntry;
import org.apache.directory.api.ldap.model.ldif.LdifReader;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.server.ApacheDsService;
import org.apache.directory.server.core.api.InstanceLayout;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the plug-in inside ApacheDS, configured by the shipped LDIF files, with GreenMail as the
 * mail server.
 */
public class TcSSPluginTest
{
    /**
     * Every administrative connection here binds as this DN with the password "secret".
     */
    private static final String ADMIN = "uid=admin,ou=system";

    /**
     * As a class rule the folder exists before startServers runs and is removed after stopServers,
     * so each run starts from an empty instance layout.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static GreenMail greenMail;
    private static ApacheDsService service;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back on the next lines and passed
        // to the interceptor.
        greenMail = new GreenMail( new ServerSetup( 0, "localhost", ServerSetup.PROTOCOL_SMTP ) );
        greenMail.start();
        // The interceptor sends through the JVM's mail properties; the policy names the host.
        System.setProperty( "mail.smtp.port", String.valueOf( greenMail.getSmtp().getPort() ) );

        // The same layout object is used for both starts, so the second start sees the entries and
        // changes made during the first.
        InstanceLayout layout = new InstanceLayout( FOLDER.getRoot() );
        service = new ApacheDsService();
        service.start( layout );
        try ( LdapConnection admin = connect( ADMIN, "secret" ) )
        {
            apply( admin, "src/main/ldif/schema.ldif" );
            apply( admin, "src/main/ldif/config.ldif" );
            // The shipped policy notifies uid=admin,ou=system, so it gets an address.
            admin.modify( ADMIN,
                new DefaultModification( ModificationOperation.ADD_ATTRIBUTE, "objectClass", "extensibleObject" ),
                new DefaultModification( ModificationOperation.ADD_ATTRIBUTE, "email", "admin@localhost" ) );
        }
        // The server is restarted here because the plug-in's configuration has only just been
        // written into the running server.
        service.stop();
        service = new ApacheDsService();
        service.start( layout );
    }

    @AfterClass
    public static void stopServers() throws Exception
    {
        // ApacheDS is stopped first, so no bind can reach the interceptor while GreenMail is
        // shutting down.
        service.stop();
        greenMail.stop();
    }

    /**
     * Applies the records in file order, so a record can depend on entries added by earlier
     * records in the same file.
     */
    private static void apply( LdapConnection connection, String ldif ) throws Exception
    {
        try ( LdifReader reader = new LdifReader( new File( ldif ) ) )
        {
            for ( LdifEntry entry : reader )
            {
                if ( entry.isChangeModify() )
                {
                    connection.modify( entry.getDn(), entry.getModifications().toArray( new Modification[0] ) );
                }
                else
                {
                    connection.add( entry.getEntry() );
                }
            }
        }
    }

    private static LdapConnection connect( String dn, String password ) throws LdapException
    {
        // The port is fixed, so the tests can only run when this port is free on the machine.
        LdapConnection connection = new LdapNetworkConnection( "localhost", 10389 );
        connection.bind( dn, password );
        return connection;
    }

    private static String addUser( LdapConnection connection, String uid, String password ) throws LdapException
    {
        // Each user goes under ou=users,ou=system with a plaintext userPassword, and the entry is
        // added under the identity bound on the given connection, which decides whether the policy
        // check applies to it.
        String dn = "uid=" + uid + ",ou=users,ou=system";
        connection.add( new DefaultEntry( dn, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid,
            "userPassword: " + password ) );
        return dn;
    }

    private static String addUserAsAdministrator( String uid, String password ) throws Exception
    {
        try ( LdapConnection admin = connect( ADMIN, "secret" ) )
        {
            return addUser( admin, uid, password );
        }
    }

    private static void assertRefused( String reason, ThrowingRunnable call )
    {
        // The call must throw LdapOperationException; assertThrows hands back that exception so
        // its message can be inspected.
        LdapOperationException e = assertThrows( LdapOperationException.class, call );
        // For the plug-in's bare PasswordPolicyException ApacheDS picks the result code from a set of
        // candidates, 80 or another from one run to the next: only the reason in the diagnostic is fixed.
        assertTrue( e.getMessage(), e.getMessage().contains( reason ) );
    }

    @Test
    public void initLoadsThePolicyFromTheConfigPartition()
    {
        // The interceptor fills this static container when the server starts, so the test reads it
        // directly without any LDAP request.
        TcSSPasswordPolicyConfiguration policy = (TcSSPasswordPolicyConfiguration) TcSSAuthenticationInterceptor.PASSWORD_POLICY_CONTAINER
            .getDefaultPolicy();
        assertEquals( "userPassword", policy.getPwdAttribute() );
        assertEquals( "(?=.*[0-9])(?=.*[A-Za-z]).{8,}", policy.getPwdRegEx() );
        assertEquals( "localhost", policy.getPwdNotifyEmailServer() );
        assertEquals( new HashSet<>( Arrays.asList( "password123", "letmein2024" ) ), new HashSet<>( policy.getPwdBlacklist() ) );
        assertEquals( new HashSet<>( Arrays.asList( ".*qwerty.*", ".*12345.*" ) ), new HashSet<>( policy.getPwdPatternsBlacklist() ) );
        assertEquals( Arrays.asList( ADMIN ), policy.getPwdLockNotifyUsers() );
        assertEquals( Arrays.asList( "security@localhost" ), policy.getPwdLockNotifyEmails() );
    }

    @Test
    public void addChecksTheNewPasswordOfANonAdministrator() throws Exception
    {
        // An administrator is not checked.
        String adderDn = addUserAsAdministrator( "adder", "password123" );
        try ( LdapConnection adder = connect( adderDn, "password123" ) )
        {
            // "PASSWORD123" is refused even though the list holds "password123", which shows that
            // the blacklist comparison ignores case. "xqwertyx99" hits ".*qwerty.*", and
            // "lettersonly" fails the regex because it has no digit.
            assertRefused( "Password is black-listed.", () -> addUser( adder, "ann", "PASSWORD123" ) );
            assertRefused( "black-listed pattern", () -> addUser( adder, "ann", "xqwertyx99" ) );
            assertRefused( "does not match the required pattern", () -> addUser( adder, "ann", "lettersonly" ) );
            // "Zebra9999x" has ten characters with both letters and digits, so it passes every
            // check.
            String dn = addUser( adder, "ann", "Zebra9999x" );
            // A successful bind proves the accepted password was stored and works.
            connect( dn, "Zebra9999x" ).close();
        }
    }

    @Test
    public void modifyChecksTheChangedPasswordOfANonAdministrator() throws Exception
    {
        String dn = addUserAsAdministrator( "mod", "Start1234x" );
        try ( LdapConnection user = connect( dn, "Start1234x" ) )
        {
            // "Letmein2024" differs from the listed "letmein2024" only in case.
            assertRefused( "Password is black-listed.",
                () -> user.modify( dn, new DefaultModification(
                    ModificationOperation.REPLACE_ATTRIBUTE, "userPassword", "Letmein2024" ) ) );
            // The password attribute named by its OID is checked too.
            assertRefused( "Password is black-listed.",
                () -> user.modify( dn, new DefaultModification(
                    ModificationOperation.REPLACE_ATTRIBUTE, "2.5.4.35", "Letmein2024" ) ) );
            // This replacement passes the policy checks, and the bind after the connection closes
            // confirms it took effect.
            user.modify( dn, new DefaultModification(
                ModificationOperation.REPLACE_ATTRIBUTE, "userPassword", "Good7777x" ) );
        }
        connect( dn, "Good7777x" ).close();
    }

    @Test
    public void theFailedBindThatLocksAnAccountSendsOneNotice() throws Exception
    {
        String dn = addUserAsAdministrator( "locked", "Start1234x" );
        // The mailbox is shared across tests, so only messages that arrive after this count are
        // examined.
        int before = greenMail.getReceivedMessages().length;
        // A DN with no entry is not checked for a lock and gets no notice.
        assertThrows( LdapException.class, () -> connect( "uid=nobody,ou=users,ou=system", "wrong" ) );
        // ApacheDS locks the account at the fifth failure; the later ones find it locked.
        for ( int i = 0; i < 7; i++ )
        {
            // Each wrong password must fail the bind. Only the failure that locks the account may
            // trigger mail.
            assertThrows( LdapException.class, () -> connect( dn, "wrong" ) );
        }
        MimeMessage[] messages = greenMail.getReceivedMessages();
        // A single notice reaches two recipients, so exactly two messages arrive. Any further
        // notice would raise the count.
        assertEquals( before + 2, messages.length );
        HashSet<String> recipients = new HashSet<>();
        for ( int i = before; i < messages.length; i++ )
        {
            assertEquals( "USER ACCOUNT LOCKED: " + dn, messages[i].getSubject() );
            // The body is trimmed because the delivered content can carry a trailing line break.
            assertEquals( "User account " + dn + " has been locked; Details: account was permanently locked",
                ((String) messages[i].getContent()).trim() );
            recipients.add( messages[i].getAllRecipients()[0].toString() );
        }
        // The admin address comes from the entry modified in startServers, and the security
        // address comes from the policy's email list.
        assertEquals( new HashSet<>( Arrays.asList( "admin@localhost", "security@localhost" ) ), recipients );
    }
}
