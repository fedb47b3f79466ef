/*
 * Holds the application configuration. A list of JProperty settings is the source, and typed
 * fields are convenience copies taken from it. setSettings stores the list and then refills every
 * field by looking up its key, falling back to the key's default when the list has no entry. The
 * individual setters change only their field and never the list, so after such a call a getter and
 * getSettingValue can disagree. Until setSettings runs, every typed field is null, while
 * getSettingValue already works against the initial empty list.
 */
package com.obroro.leucobotcommons.commons.property;

import com.obroro.leucobotcommons.commons.enums.EPropertyKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JProperties {

	/**
	 * Each field up to bottomColor is overwritten by setSettings, so a value set earlier through
	 * its setter is lost on the next setSettings call.
	 */
	private String logLevel;
	private String serverHost;
	private String botMessenger;
	private String botId;
	private String botToken;
	private String botChatToken;
	private String hotelName;

	/**
	 * Like the other Boolean fields, it is filled by Boolean.valueOf. Only "true", in any letter
	 * case, gives true; any other text, including an empty string, gives false.
	 */
	private Boolean multiLanguage;

	private Boolean guestCenterIntegration;
	private String guestCenterHost;
	private Boolean guestCenterConnectionSecure;

	private Boolean remoteBackup;
	private String backupType;
	private String backupServerHost;
	private String backupServerPort;
	private String backupServerUser;
	private String backupServerPassword;
	private String backupServerPath;

	/**
	 * Parsed with Long.valueOf, unlike checkinTime and checkoutTime, which stay as text.
	 */
	private Long attendIdeal;
	private Long attendLimit;

	private String checkinTitle;
	private String checkinDescription;
	private String checkinTime;
	private String checkinStatus;

	private String checkoutTitle;
	private String checkoutDescription;
	private String checkoutTime;
	private String checkoutStatus;

	private String welcomeMessage;
	private String channelMessage;
	private String upperColor;
	private String bottomColor;

	/**
	 * Starts as an empty list, so getSettingValue falls back to defaults before any setSettings
	 * call.
	 */
	private List<JProperty> settings = new ArrayList<>();

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getBotMessenger() {
		return botMessenger;
	}

	public void setBotMessenger(String botMessenger) {
		this.botMessenger = botMessenger;
	}

	public String getBotId() {
		return botId;
	}

	public void setBotId(String botId) {
		this.botId = botId;
	}

	public String getBotToken() {
		return botToken;
	}

	public void setBotToken(String botToken) {
		this.botToken = botToken;
	}

	public String getBotChatToken() {
		return botChatToken;
	}

	public void setBotChatToken(String botChatToken) {
		this.botChatToken = botChatToken;
	}

	public String getHotelName() {
		return hotelName;
	}

	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}

	public Boolean getMultiLanguage() {
		return multiLanguage;
	}

	public void setMultiLanguage(Boolean multiLanguage) {
		this.multiLanguage = multiLanguage;
	}

	public Boolean getGuestCenterIntegration() {
		return guestCenterIntegration;
	}

	public void setGuestCenterIntegration(Boolean guestCenterIntegration) {
		this.guestCenterIntegration = guestCenterIntegration;
	}

	public String getGuestCenterHost() {
		return guestCenterHost;
	}

	public void setGuestCenterHost(String guestCenterHost) {
		this.guestCenterHost = guestCenterHost;
	}

	public Boolean getGuestCenterConnectionSecure() {
		return guestCenterConnectionSecure;
	}

	public void setGuestCenterConnectionSecure(Boolean guestCenterConnectionSecure) {
		this.guestCenterConnectionSecure = guestCenterConnectionSecure;
	}

	public Boolean getRemoteBackup() {
		return remoteBackup;
	}

	public void setRemoteBackup(Boolean remoteBackup) {
		this.remoteBackup = remoteBackup;
	}

	public String getBackupType() {
		return backupType;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public String getBackupServerHost() {
		return backupServerHost;
	}

	public void setBackupServerHost(String backupServerHost) {
		this.backupServerHost = backupServerHost;
	}

	public String getBackupServerPort() {
		return backupServerPort;
	}

	public void setBackupServerPort(String backupServerPort) {
		this.backupServerPort = backupServerPort;
	}

	public String getBackupServerUser() {
		return backupServerUser;
	}

	public void setBackupServerUser(String backupServerUser) {
		this.backupServerUser = backupServerUser;
	}

	public String getBackupServerPassword() {
		return backupServerPassword;
	}

	public void setBackupServerPassword(String backupServerPassword) {
		this.backupServerPassword = backupServerPassword;
	}

	public String getBackupServerPath() {
		return backupServerPath;
	}

	public void setBackupServerPath(String backupServerPath) {
		this.backupServerPath = backupServerPath;
	}

	public Long getAttendIdeal() {
		return attendIdeal;
	}

	public void setAttendIdeal(Long attendIdeal) {
		this.attendIdeal = attendIdeal;
	}

	public Long getAttendLimit() {
		return attendLimit;
	}

	public void setAttendLimit(Long attendLimit) {
		this.attendLimit = attendLimit;
	}

	public String getCheckinTitle() {
		return checkinTitle;
	}

	public void setCheckinTitle(String checkinTitle) {
		this.checkinTitle = checkinTitle;
	}

	public String getCheckinDescription() {
		return checkinDescription;
	}

	public void setCheckinDescription(String checkinDescription) {
		this.checkinDescription = checkinDescription;
	}

	public String getCheckinTime() {
		return checkinTime;
	}

	public void setCheckinTime(String checkinTime) {
		this.checkinTime = checkinTime;
	}

	public String getCheckinStatus() {
		return checkinStatus;
	}

	public void setCheckinStatus(String checkinStatus) {
		this.checkinStatus = checkinStatus;
	}

	public String getCheckoutTitle() {
		return checkoutTitle;
	}

	public void setCheckoutTitle(String checkoutTitle) {
		this.checkoutTitle = checkoutTitle;
	}

	public String getCheckoutDescription() {
		return checkoutDescription;
	}

	public void setCheckoutDescription(String checkoutDescription) {
		this.checkoutDescription = checkoutDescription;
	}

	public String getCheckoutTime() {
		return checkoutTime;
	}

	public void setCheckoutTime(String checkoutTime) {
		this.checkoutTime = checkoutTime;
	}

	public String getCheckoutStatus() {
		return checkoutStatus;
	}

	public void setCheckoutStatus(String checkoutStatus) {
		this.checkoutStatus = checkoutStatus;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public String getChannelMessage() {
		return channelMessage;
	}

	public void setChannelMessage(String channelMessage) {
		this.channelMessage = channelMessage;
	}

	public String getUpperColor() {
		return upperColor;
	}

	public void setUpperColor(String upperColor) {
		this.upperColor = upperColor;
	}

	public String getBottomColor() {
		return bottomColor;
	}

	public void setBottomColor(String bottomColor) {
		this.bottomColor = bottomColor;
	}

	/**
	 * Returns a read-only view of the current list. Adding to it throws
	 * UnsupportedOperationException, but it still reflects later changes made to the underlying
	 * list.
	 */
	public List<JProperty> getSettings() {
		return Collections.unmodifiableList(this.settings);
	}

	/**
	 * Finds the first setting whose property equals the key, so with duplicates the earliest entry
	 * wins. If no setting matches, it takes the value of JProperty.withDefaultValue(property).
	 * Because orElse receives an already built object, that default JProperty is created on every
	 * call, even when a match exists.
	 */
	public String getSettingValue(EPropertyKey property) {
		return this.settings.stream().filter(s -> s.getProperty().equals(property))
				.findFirst().orElse(JProperty.withDefaultValue(property)).getValue();
	}

	public String getGuestCenterApiUrl() {
		String apiAddress = "http://" + this.guestCenterHost + "/guestcenter/api/v1";
		if (Boolean.TRUE.equals(this.guestCenterConnectionSecure)) {
			apiAddress = "https://" + this.guestCenterHost + "/guestcenter/api/v1";
		}
		return apiAddress;
	}

	/**
	 * Stores the given list itself, not a copy, and then derives every field from it. The list
	 * must be non-null, because the first getSettingValue call streams it.
	 */
	public void setSettings(List<JProperty> settings) {
		this.settings = settings;
		// The lines below read through getSettingValue, which reads this.settings, so the
		// assignment above must come first or the old list would be used.
		this.logLevel = getSettingValue(EPropertyKey.LOG_LEVEL);
		this.serverHost = getSettingValue(EPropertyKey.SERVER_HOST);
		this.botMessenger = getSettingValue(EPropertyKey.BOT_MESSENGER);
		this.botId = getSettingValue(EPropertyKey.BOT_ID);
		this.botToken = getSettingValue(EPropertyKey.BOT_TOKEN);
		this.botChatToken = getSettingValue(EPropertyKey.BOT_CHAT_TOKEN);
		this.hotelName = getSettingValue(EPropertyKey.HOTEL_NAME);
		// For example, a stored "TRUE" gives true and a stored "yes" gives false.
		this.multiLanguage = Boolean.valueOf(getSettingValue(EPropertyKey.MULTI_LANGUAGE));
		this.guestCenterIntegration = Boolean.valueOf(getSettingValue(EPropertyKey.GUEST_CENTER_INTEGRATION));
		this.guestCenterHost = getSettingValue(EPropertyKey.GUEST_CENTER_HOST);
		this.guestCenterConnectionSecure = Boolean.valueOf(getSettingValue(EPropertyKey.GUEST_CENTER_CONNECTION_SECURE));
		this.remoteBackup = Boolean.valueOf(getSettingValue(EPropertyKey.REMOTE_BACKUP));
		this.backupType = getSettingValue(EPropertyKey.BACKUP_TYPE);
		this.backupServerHost = getSettingValue(EPropertyKey.BACKUP_SERVER_HOST);
		this.backupServerPort = getSettingValue(EPropertyKey.BACKUP_SERVER_PORT);
		this.backupServerUser = getSettingValue(EPropertyKey.BACKUP_SERVER_USER);
		this.backupServerPassword = getSettingValue(EPropertyKey.BACKUP_SERVER_PASSWORD);
		this.backupServerPath = getSettingValue(EPropertyKey.BACKUP_SERVER_PATH);
		// "5" becomes 5L. A stored value such as "" or "abc" throws NumberFormatException here. In
		// that case the list and the fields assigned above are already replaced, while the fields
		// below keep their previous values.
		this.attendIdeal = Long.valueOf(getSettingValue(EPropertyKey.ATTEND_IDEAL));
		this.attendLimit = Long.valueOf(getSettingValue(EPropertyKey.ATTEND_LIMIT));
		this.checkinTitle = getSettingValue(EPropertyKey.CHECKIN_TITLE);
		this.checkinDescription = getSettingValue(EPropertyKey.CHECKIN_DESCRIPTION);
		this.checkinTime = getSettingValue(EPropertyKey.CHECKIN_TIME);
		this.checkinStatus = getSettingValue(EPropertyKey.CHECKIN_STATUS);
		this.checkoutTitle = getSettingValue(EPropertyKey.CHECKOUT_TITLE);
		this.checkoutDescription = getSettingValue(EPropertyKey.CHECKOUT_DESCRIPTION);
		this.checkoutTime = getSettingValue(EPropertyKey.CHECKOUT_TIME);
		this.checkoutStatus = getSettingValue(EPropertyKey.CHECKOUT_STATUS);
		// The wizard keys feed fields with shorter names: WIZARD_WELCOME_MESSAGE goes to
		// welcomeMessage, and so on through bottomColor.
		this.welcomeMessage = getSettingValue(EPropertyKey.WIZARD_WELCOME_MESSAGE);
		this.channelMessage = getSettingValue(EPropertyKey.WIZARD_CHANNEL_MESSAGE);
		this.upperColor = getSettingValue(EPropertyKey.WIZARD_UPPER_COLOR);
		this.bottomColor = getSettingValue(EPropertyKey.WIZARD_BOTTOM_COLOR);
	}

}
