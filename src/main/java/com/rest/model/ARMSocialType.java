/*
 * Lists the site kinds a social connection can target; JSON carries the constant names as plain
 * text.
 */
package com.rest.model;

import java.io.Serializable;

/**
 * the website type
 */
public enum ARMSocialType implements Serializable {
	facebook, google_photos, linkedin, user;
}
