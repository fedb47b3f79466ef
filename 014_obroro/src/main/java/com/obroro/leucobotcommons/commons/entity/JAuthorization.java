/*
 * Holds one authorization record, made of an email, an expiry held as a Long, a bot role, a room,
 * an active flag and a linked user. It also carries a list of bot users that is kept only in
 * memory. The expiry is stored raw and formatted only when getExpireDatePretty is called.
 */
package com.obroro.leucobotcommons.commons.entity;

import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.enums.EBotRole;
import com.obroro.leucobotcommons.commons.util.JTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class JAuthorization extends ABaseIdLong {

	private String email;
	private Boolean isExpirable;
	/**
	 * Kept as a raw Long; no other field holds its formatted form.
	 */
	private Long expire;
	private EBotRole role;
	private JRoom room;
	private Boolean active;
	private JUser user;

	/**
	 * Marked transient, so Java serialization skips it. It starts as an empty list, so getUsers
	 * returns a non-null list unless setUsers is given null.
	 */
	private transient List<JBotUser> users = new ArrayList<>();

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getIsExpirable() {
		return isExpirable;
	}

	public void setIsExpirable(Boolean isExpirable) {
		this.isExpirable = isExpirable;
	}

	public Long getExpire() {
		return expire;
	}

	public void setExpire(Long expire) {
		this.expire = expire;
	}

	/**
	 * Computed on each call from expire through JTimeUtils.toDateTimeString, so it always follows
	 * the current expire value and has no setter of its own.
	 */
	public String getExpireDatePretty() {
		return JTimeUtils.toDateTimeString(expire);
	}

	public EBotRole getRole() {
		return role;
	}

	public void setRole(EBotRole role) {
		this.role = role;
	}

	public JRoom getRoom() {
		return room;
	}

	public void setRoom(JRoom room) {
		this.room = room;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * Returns the live list rather than a copy, so anything a caller adds or removes changes this
	 * object.
	 */
	public List<JBotUser> getUsers() {
		return users;
	}

	public void setUsers(List<JBotUser> users) {
		this.users = users;
	}

	public JUser getUser() {
		return user;
	}

	public void setUser(JUser user) {
		this.user = user;
	}

}
