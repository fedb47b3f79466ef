/*
 * Names each configuration key and pairs it with the default text used when no stored setting
 * exists for it. All defaults are strings. Consumers such as JProperties.setSettings turn some of
 * them into Booleans or Longs, so each default must be parseable the way its consumer reads it.
 * getEnum maps a stored key name back to its constant without throwing.
 */
package com.obroro.leucobotcommons.commons.enums;

import java.util.stream.Stream;

public enum EPropertyKey {
	//Backup
	REMOTE_BACKUP("false"),
	BACKUP_TYPE("SSH"),
	BACKUP_SERVER_HOST("localhost"),
	BACKUP_SERVER_PORT("22"),
	BACKUP_SERVER_USER("user"),
	BACKUP_SERVER_PASSWORD("password"),
	BACKUP_SERVER_PATH("/"),
	//Guest Center
	GUEST_CENTER_INTEGRATION("false"),
	GUEST_CENTER_CONNECTION_SECURE("false"),
	GUEST_CENTER_HOST("localhost:8080"),
	//Log
	LOG_LEVEL("INFO"),
	//Server
	SERVER_HOST("http://localhost:8686/leucobot"),
	//Strings
	BOT_MESSENGER(""),
	BOT_ID(""),
	BOT_TOKEN(""),
	BOT_CHAT_TOKEN(""),
	HOTEL_NAME("hotel"),
	//Settings
	MULTI_LANGUAGE("false"),
	/**
	 * JProperties parses this default and ATTEND_LIMIT with Long.valueOf, so they must stay
	 * numeric.
	 */
	ATTEND_IDEAL("5"),
	ATTEND_LIMIT("10"),
	//Checkin
	CHECKIN_TITLE("Olá,"),
	CHECKIN_DESCRIPTION("Seja muito bem-vindo e aproveite ao máximo nossas opções."),
	CHECKIN_TIME("10"),
	CHECKIN_STATUS("off"),
	//Checkout
	CHECKOUT_TITLE("Vi que você acabou de realizar o checkout!"),
	CHECKOUT_DESCRIPTION("Ajude-nos a melhorar nossos serviços. Poderia responder uma rápida pesquisa?"),
	CHECKOUT_TIME("10"),
	CHECKOUT_STATUS("off"),
	//SIP
	SIP_INTEGRATION("false"),
	SIP_HOST("localhost:5060"),
	SIP_USER(""),
	SIP_PASSWORD(""),
	PHONES(""),
	//Wizard
	WIZARD_WELCOME_MESSAGE("Olá, Bem vindo ao concierge virtual!"),
	WIZARD_CHANNEL_MESSAGE("Escolha um canal para acessar seu Concierge Virtual."),
	WIZARD_UPPER_COLOR("#028bff"),
	WIZARD_BOTTOM_COLOR("#78bdf9");

	/**
	 * Raw text for the key; the type it stands for is decided by whoever reads it.
	 */
	private final String defaultValue;

	EPropertyKey(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Matches the constant name exactly and case-sensitively. Unlike valueOf, it returns null for
	 * an unknown or null name instead of throwing, so callers must check for null.
	 */
	public static EPropertyKey getEnum(String name) {
		return Stream.of(EPropertyKey.values())
				.filter(e -> e.name().equals(name))
				.findFirst()
				.orElse(null);
	}
}
