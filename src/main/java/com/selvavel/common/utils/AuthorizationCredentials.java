/*
 * Stores a username and password, ignores blank input, and reports through areFilled whether both
 * are usable.
 */
package com.selvavel.common.utils;

import org.apache.commons.lang.StringUtils;

public class AuthorizationCredentials
{
	
	private String username;
	
	private String password;
	
	public AuthorizationCredentials(String username, String password) 
	{
		// With a blank username, both fields stay null, so areFilled returns false.
		if (!StringUtils.isBlank(username))
		{
			if (StringUtils.isBlank(password))
				password = "";
			
			this.username = username;
			this.password = password;
		}
	}
	
	/**
	 * Blank arguments keep the stored value rather than clearing it.
	 */
	public void update(String username, String password)
	{
		if (!StringUtils.isBlank(username))
			this.username = username;
		
		if (!StringUtils.isBlank(password))
			this.password = password;
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public boolean areFilled() 
	{
		// An empty password, as the constructor sets it, still counts as filled.
		if (!StringUtils.isBlank(username) && password != null)
			return true;
		return false;
	}
}
