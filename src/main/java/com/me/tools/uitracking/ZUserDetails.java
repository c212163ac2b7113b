/*
 * Supplies the user and role IDs stored with each tracked event.
 */
package com.me.tools.uitracking;

public interface ZUserDetails {
	public int getUserid();
	public int getRoleid();
}
