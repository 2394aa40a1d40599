/*
 * Holds the TcSS password policy settings on top of the stock Apache DS policy fields: a required
 * password regex, exact and pattern blacklists, and who gets told of a lockout and through which
 * mail server. The interceptor's init fills one instance from the config entries and stores it as
 * the default policy, while password validation and lock notification read it back from there.
 */
package com.teamcenter.tcss.ldap;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.server.core.api.authn.ppolicy.PasswordPolicyConfiguration;

/**
 * Basic data structure for the TcSS password policy
 *
 */
public class TcSSPasswordPolicyConfiguration extends PasswordPolicyConfiguration
{
    /**
     * SMTP host for lock notices; when null or blank, sendEmail logs an error and sends nothing.
     */
    private String pwdNotifyEmailServer_;
	/**
	 * When null, the required-pattern check is skipped entirely.
	 */
	private String pwdRegEx_;
	/**
	 * Entries are compared to the whole password ignoring case.
	 */
	private List<String> pwdBlacklist_;
	/**
	 * Each entry is a regex that must match the entire password, since String.matches is used.
	 */
	private List<String> pwdPatternsBlacklist_;
	/**
	 * DNs looked up for an email or emailAddress attribute to mail.
	 */
	private List<String> pwdLockNotifyUsers_;
	private List<String> pwdLockNotifyEmails_;
	private List<String> pwdLockNotifySMS_;

	/**
	 * Lists start empty so init can add values through the getters without null checks.
	 */
	public TcSSPasswordPolicyConfiguration()
	{
		pwdBlacklist_ = new ArrayList<String>();
		pwdPatternsBlacklist_ = new ArrayList<String>();
		pwdLockNotifyUsers_ = new ArrayList<String>();
		pwdLockNotifyEmails_ = new ArrayList<String>();
		pwdLockNotifySMS_ = new ArrayList<String>();
	}

	public String getPwdRegEx()
	{
		return pwdRegEx_;
	}

	public void setPwdRegEx( String pwdRegEx )
	{
		pwdRegEx_ = pwdRegEx;
	}

	/**
	 * Returns the live list, not a copy; init adds to it in place.
	 */
	public List<String> getPwdBlacklist()
	{
		return pwdBlacklist_;
	}

	public void setPwdBlacklist( List<String> pwdBlacklist )
	{
		pwdBlacklist_ = pwdBlacklist;
	}

	public List<String> getPwdPatternsBlacklist()
	{
		return pwdPatternsBlacklist_;
	}

	public void setPwdPatternsBlacklist( List<String> pwdPatternsBlacklist )
	{
		pwdPatternsBlacklist_ = pwdPatternsBlacklist;
	}

	public List<String> getPwdLockNotifyUsers()
	{
		return pwdLockNotifyUsers_;
	}

	public void setPwdLockNotifyUsers( List<String> pwdLockNotifyUsers_ )
	{
		this.pwdLockNotifyUsers_ = pwdLockNotifyUsers_;
	}

	public List<String> getPwdLockNotifyEmails()
	{
		return pwdLockNotifyEmails_;
	}

	public void setPwdLockNotifyEmails( List<String> pwdLockNotifyEmails_ )
	{
		this.pwdLockNotifyEmails_ = pwdLockNotifyEmails_;
	}

	public List<String> getPwdLockNotifySMS()
	{
		return pwdLockNotifySMS_;
	}

	public void setPwdLockNotifySMS( List<String> pwdLockNotifySMS_ )
	{
		this.pwdLockNotifySMS_ = pwdLockNotifySMS_;
	}

	public String getPwdNotifyEmailServer() {
		return pwdNotifyEmailServer_;
	}

	public void setPwdNotifyEmailServer(String pwdNotifyEmailServer) {
		pwdNotifyEmailServer_ = pwdNotifyEmailServer;
	}
}
