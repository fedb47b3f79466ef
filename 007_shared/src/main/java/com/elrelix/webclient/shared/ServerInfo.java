/*
 * Describes login-related server options sent to the client: whether passwords may be remembered
 * and whether OIDC, Apple Connect and a pre-logon text are enabled. It also carries a password
 * complexity message, OIDC provider name and id, whether the user/password form is hidden, and a
 * brand name. It is a plain serializable holder; each getter returns exactly what the matching
 * setter stored.
 */
package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ServerInfo implements IsSerializable
{
	/**
	 * The booleans left without an initializer default to false, so every feature here starts
	 * switched off.
	 */
	private boolean allowClientRememberPassword;
	private boolean oidc_enabled;
	private boolean prelogon_enabled;
	/**
	 * The only string here without an initializer, so it is null rather than "" until set.
	 */
	private String prelogon_text;
	private boolean apple_connect_enabled;
	/**
	 * Starts as "" so callers get an empty message, not null, if the server sets nothing.
	 */
	private String passwordComplexityMsg = "";
	private String oIDCProviderName = "";
	private String oIDCProviderId = "";
	/**
	 * Default false keeps the user/password form visible unless the server sets this.
	 */
	private boolean hideUserPassLogin = false;
	private String brandName = "";
	
	public boolean isAllowClientRememberPassword() 
	{
		return allowClientRememberPassword;
	}
	public void setAllowClientRememberPassword( boolean allowClientRememberPassword)
	{
		this.allowClientRememberPassword = allowClientRememberPassword;
	}
	
	public boolean isOIDCEnabled()
	{
		return oidc_enabled;
	}
	
	public boolean isAppleConnectEnabled() {
		return apple_connect_enabled;
	}
	
	public void setOIDCEnabled(final boolean enabled)
	{
		oidc_enabled = enabled;
	}
	
	public void setAppleConnectEnabled(final boolean enabled)
	{
		apple_connect_enabled = enabled;
	}	
	
	public boolean isPrelogonEnabled()
	{
		return prelogon_enabled;
	}
	
	public void setPrelogonEnabled( final boolean enabled )
	{
		prelogon_enabled = enabled;
	}
	
	public String getPrelogonText()
	{
		return prelogon_text;
	}
	
	public void setPrelogonText( final String prelogon_text )
	{
		this.prelogon_text = prelogon_text;
	}
	
	public void setPasswordComplexityMsg( final String value )
	{
		passwordComplexityMsg = value;
	}
	
	public String getPasswordComplexityMsg()
	{
		return passwordComplexityMsg;
	}
	
	public String getOIDCProviderName()
	{
		return oIDCProviderName;
	}
	
	public void setOIDCProviderName(final String value)
	{
		oIDCProviderName = value;
	}
	
	public String getOIDCProviderId()
	{
		return oIDCProviderId;
	}
	
	public void setOIDCProviderId(final String value)
	{
		oIDCProviderId = value;
	}
	
	public boolean getHideUserPassLogin()
	{
		return hideUserPassLogin;
	}
	
	public void setHideUserPassLogin(boolean value)
	{
		hideUserPassLogin = value;
	}	
	
	public String getBrandName()
	{
		return brandName;
	}
	
	public void setBrandName( final String value )
	{
		brandName = value;
	}
}
