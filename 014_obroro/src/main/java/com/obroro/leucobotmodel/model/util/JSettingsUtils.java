/*
 * Writes each setting present in a JProperties object as one keyed property through the property
 * service from the service locator. Fields left null are skipped, so their stored values stay as
 * they were. Non-string values are saved as their toString text. The guest center host and the
 * four wizard fields also skip empty strings. Check-in and check-out status fall back to "off"
 * when a title arrives without a status.
 */
package com.obroro.leucobotmodel.model.util;

import com.obroro.leucobotcommons.commons.enums.EPropertyKey;
import com.obroro.leucobotcommons.commons.property.JProperties;
import com.obroro.leucobotcommons.commons.property.JProperty;
import com.obroro.leucobotmodel.model.JServiceLocator;
import com.obroro.leucobotmodel.model.service.JPropertyService;

/**
 * Stateless helper with a single static entry point.
 */
public class JSettingsUtils {


    /**
     * Fields are checked and saved one by one in the written order; an exception from the locator
     * or from any save propagates at once and no later field is saved. A null botProperties fails
     * at the first getter.
     */
    public static void saveBotSettings(JProperties botProperties) throws Exception {

        // Looked up once and reused for every save below.
        JPropertyService propertyService = JServiceLocator.getPropertyService();

        // Null means the field was not sent: no save is issued for that key.
        if(botProperties.getLogLevel() != null) {
            propertyService.save(JProperty.of(EPropertyKey.LOG_LEVEL, botProperties.getLogLevel()));
        }

        if(botProperties.getServerHost() != null) {
            propertyService.save(JProperty.of(EPropertyKey.SERVER_HOST, botProperties.getServerHost()));
        }
        
       
        if(botProperties.getBotMessenger() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BOT_MESSENGER, botProperties.getBotMessenger()));
        }

        if(botProperties.getBotId() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BOT_ID, botProperties.getBotId()));
        }

        if(botProperties.getBotToken() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BOT_TOKEN, botProperties.getBotToken()));
        }

        if(botProperties.getHotelName() != null) {
            propertyService.save(JProperty.of(EPropertyKey.HOTEL_NAME, botProperties.getHotelName()));
        }

        if(botProperties.getMultiLanguage() != null) {
            // Saved as its toString text, like the other non-string fields below such as the guest
            // center flags, remote backup and attend limits, so readers of the property must parse
            // it back.
            propertyService.save(JProperty.of(EPropertyKey.MULTI_LANGUAGE, botProperties.getMultiLanguage().toString()));
        }

        if(botProperties.getBotChatToken() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BOT_CHAT_TOKEN, botProperties.getBotChatToken()));
        }

        if(botProperties.getGuestCenterIntegration() != null) {
            propertyService.save(JProperty.of(EPropertyKey.GUEST_CENTER_INTEGRATION, botProperties.getGuestCenterIntegration().toString()));
        }

        // Unlike most fields, an empty host string is skipped too, so a blank value never reaches
        // the store.
        if(botProperties.getGuestCenterHost() != null && !botProperties.getGuestCenterHost().isEmpty()) {
            propertyService.save(JProperty.of(EPropertyKey.GUEST_CENTER_HOST, botProperties.getGuestCenterHost()));
        }

        if(botProperties.getGuestCenterConnectionSecure() != null) {
            propertyService.save(JProperty.of(EPropertyKey.GUEST_CENTER_CONNECTION_SECURE, botProperties.getGuestCenterConnectionSecure().toString()));
        }

        if(botProperties.getRemoteBackup() != null) {
            propertyService.save(JProperty.of(EPropertyKey.REMOTE_BACKUP, botProperties.getRemoteBackup().toString()));
        }

        if(botProperties.getBackupType() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BACKUP_TYPE, botProperties.getBackupType()));
        }

        if(botProperties.getBackupServerHost() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BACKUP_SERVER_HOST, botProperties.getBackupServerHost()));
        }

        if(botProperties.getBackupServerPort() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BACKUP_SERVER_PORT, botProperties.getBackupServerPort()));
        }

        if(botProperties.getBackupServerUser() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BACKUP_SERVER_USER, botProperties.getBackupServerUser()));
        }

        if(botProperties.getBackupServerPassword() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BACKUP_SERVER_PASSWORD, botProperties.getBackupServerPassword()));
        }

        if(botProperties.getBackupServerPath() != null) {
            propertyService.save(JProperty.of(EPropertyKey.BACKUP_SERVER_PATH, botProperties.getBackupServerPath()));
        }

        if(botProperties.getAttendIdeal() != null) {
            propertyService.save(JProperty.of(EPropertyKey.ATTEND_IDEAL, botProperties.getAttendIdeal().toString()));
        }

        if(botProperties.getAttendLimit() != null) {
            propertyService.save(JProperty.of(EPropertyKey.ATTEND_LIMIT, botProperties.getAttendLimit().toString()));
        }

        if(botProperties.getCheckinTitle() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKIN_TITLE, botProperties.getCheckinTitle()));
        }

        if(botProperties.getCheckinDescription() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKIN_DESCRIPTION, botProperties.getCheckinDescription()));
        }

        if(botProperties.getCheckinTime() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKIN_TIME, botProperties.getCheckinTime()));
        }

        // A title sent without a status means the feature is switched off
        if(botProperties.getCheckinStatus() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKIN_STATUS, botProperties.getCheckinStatus()));
        }else {
            // Example: title "Welcome" with a null status saves CHECKIN_STATUS as "off"; title and
            // status both null save nothing, so any stored status is kept.
            if(botProperties.getCheckinStatus() == null && botProperties.getCheckinTitle() != null){
                propertyService.save(JProperty.of(EPropertyKey.CHECKIN_STATUS, "off"));
            }
        }

        if(botProperties.getCheckoutTitle() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKOUT_TITLE, botProperties.getCheckoutTitle()));
        }

        if(botProperties.getCheckoutDescription() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKOUT_DESCRIPTION, botProperties.getCheckoutDescription()));
        }

         if(botProperties.getCheckoutTime() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKOUT_TIME, botProperties.getCheckoutTime()));
        }

        if(botProperties.getCheckoutStatus() != null) {
            propertyService.save(JProperty.of(EPropertyKey.CHECKOUT_STATUS, botProperties.getCheckoutStatus()));
        }else {
            // Same rule as check-in: a checkout title without a status stores "off", while a
            // missing title and status leave CHECKOUT_STATUS alone.
            if(botProperties.getCheckoutStatus() == null && botProperties.getCheckoutTitle() != null){
                propertyService.save(JProperty.of(EPropertyKey.CHECKOUT_STATUS, "off"));
            }
        }

        // The four wizard fields ignore empty strings as well as null, so none of them is ever
        // saved blank.
        if(botProperties.getWelcomeMessage() != null && !botProperties.getWelcomeMessage().isEmpty()) {
            propertyService.save(JProperty.of(EPropertyKey.WIZARD_WELCOME_MESSAGE, botProperties.getWelcomeMessage()));
        }

        if(botProperties.getChannelMessage() != null && !botProperties.getChannelMessage().isEmpty()) {
            propertyService.save(JProperty.of(EPropertyKey.WIZARD_CHANNEL_MESSAGE, botProperties.getChannelMessage()));
        }

        if(botProperties.getUpperColor() != null && !botProperties.getUpperColor().isEmpty()) {
            propertyService.save(JProperty.of(EPropertyKey.WIZARD_UPPER_COLOR, botProperties.getUpperColor()));
        }

        // Last save; the method returns nothing, so a caller learns of success only by the absence
        // of an exception.
        if(botProperties.getBottomColor() != null && !botProperties.getBottomColor().isEmpty()) {
            propertyService.save(JProperty.of(EPropertyKey.WIZARD_BOTTOM_COLOR, botProperties.getBottomColor()));
        }

    }

}
