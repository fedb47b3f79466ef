/*
 * Lists the default images bundled with the application. Each constant carries a display name, a
 * file name, a MIME type, a folder and an aspect ratio written as width:height. getPath adds a
 * trailing slash to the stored folder, and getFileByPath matches against that slashed form. So a
 * caller that looks up by folder must pass the path the same way getPath returns it.
 */
package com.obroro.leucobotcommons.commons.enums;

public enum EDefaultPhoto {
	DEFAULT_PHOTO_MESSAGES("Recados", "foto_de_recados.png", "image/png", "res/img", "1:1"),
	DEFAULT_PHOTO_REQUESTS("Solicitações", "foto_de_solicitacoes.png", "image/png", "res/img", "1:1"),
	DEFAULT_PHOTO_ATTEND_REQUESTS("Previsão de atendimento", "foto_de_atendimento.png", "image/png", "res/img", "1:1"),
	DEFAULT_PHOTO_LOGO_LOGIN("Logo do Hotel (login)", "logo_do_hotel_login.png", "image/png", "res/img", "2:1"),
	DEFAULT_PHOTO_LOGO_MENU("Logo do Hotel (menu)", "logo_do_hotel_menu.png", "image/png", "res/img", "2:1"),
	DEFAULT_PHOTO_CHECKIN("Check-in", "checkin.png", "image/png", "res/img", "1:1"),
	DEFAULT_PHOTO_CHECKOUT("Check-out", "checkout.png", "image/png", "res/img", "1:1"),
	DEFAULT_PHOTO_CART_RESUME("Resumo de pedidos", "cart.png", "image/png", "res/img", "1:1"),
	DEFAULT_PHOTO_FEEDBACKS("Feedbacks", "foto_de_feedbacks.png", "image/png", "res/img", "2:1"),
	DEFAULT_PHOTO_WIZARD("Wizard", "wizard.png", "image/png", "res/img", "1:1"),
	DEFAULT_PHOTO_BOT("Robô", "robo.png", "image/png", "res/img", "1:1");

	private final String name;
	private final String fileName;
	/**
	 * Holds a MIME type such as "image/png".
	 */
	private final String type;
	/**
	 * Stored without a trailing slash; getPath adds one.
	 */
	private final String path;
	/**
	 * A plain "w:h" string such as "1:1" or "2:1"; nothing here parses it into numbers.
	 */
	private final String aspectRatio;

	EDefaultPhoto(String name, String fileName, String type, String path, String aspectRatio) {
		this.name = name;
		this.fileName = fileName;
		this.type = type;
		this.path = path;
		this.aspectRatio = aspectRatio;
	}

	public String getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * For example, the stored "res/img" comes back as "res/img/".
	 */
	public final String getPath() {
		return this.path + "/";
	}

	public final String getAspectRatio() {
		return this.aspectRatio;
	}

	/**
	 * Scans every constant and returns the first one whose slashed path and file name both match
	 * exactly, or null if none does. For example, ("res/img/", "checkin.png") yields
	 * DEFAULT_PHOTO_CHECKIN, while ("res/img", "checkin.png") yields null because of the missing
	 * slash. A null argument also yields null, since equals(null) is false. Every file name here
	 * is distinct, so at most one constant can match.
	 */
	public static EDefaultPhoto getFileByPath(String path, String fileName) {
		for (EDefaultPhoto e : EDefaultPhoto.values()) {
			if (e.getPath().equals(path) && e.getFileName().equals(fileName)) {
				return e;
			}
		}
		return null;
	}
}
