/*
 * Builds service objects on demand through static getters that share no state, so every call
 * returns a new service and callers never get a shared instance. Most getters pair the service
 * with a newly constructed DAO of the matching kind, so each service gets its own DAO. The backup,
 * JWT and guest center getters construct their service with no DAO argument. Other model code also
 * calls these getters, for example the authorization DAO, which fetches a system user through
 * getUserService while reading rows.
 */
package com.obroro.leucobotmodel.model;

import com.obroro.leucobotmodel.model.dao.JAuthorizationDAO;
import com.obroro.leucobotmodel.model.dao.JBotDefaultPhotoDAO;
import com.obroro.leucobotmodel.model.dao.JBotMaintenanceDAO;
import com.obroro.leucobotmodel.model.dao.JBotMessageDAO;
import com.obroro.leucobotmodel.model.dao.JBotUserDAO;
import com.obroro.leucobotmodel.model.dao.JBotUsersRequestDAO;
import com.obroro.leucobotmodel.model.dao.JCarouselButtonDAO;
import com.obroro.leucobotmodel.model.dao.JCarouselDAO;
import com.obroro.leucobotmodel.model.dao.JCartItensDAO;
import com.obroro.leucobotmodel.model.dao.JCartTypeDAO;
import com.obroro.leucobotmodel.model.dao.JCategoryDAO;
import com.obroro.leucobotmodel.model.dao.JEventTrackerDAO;
import com.obroro.leucobotmodel.model.dao.JItemDAO;
import com.obroro.leucobotmodel.model.dao.JPermissionDAO;
import com.obroro.leucobotmodel.model.dao.JPropertyDAO;
import com.obroro.leucobotmodel.model.dao.JRequestServiceDAO;
import com.obroro.leucobotmodel.model.dao.JSectionDAO;
import com.obroro.leucobotmodel.model.dao.JUserConfigDAO;
import com.obroro.leucobotmodel.model.dao.JUserDAO;
import com.obroro.leucobotmodel.model.guestcenter.JGuestCenterService;
import com.obroro.leucobotmodel.model.service.JAuthorizationService;
import com.obroro.leucobotmodel.model.service.JBackupService;
import com.obroro.leucobotmodel.model.service.JBotDefaultPhotoService;
import com.obroro.leucobotmodel.model.service.JBotMaintenanceService;
import com.obroro.leucobotmodel.model.service.JBotMessageService;
import com.obroro.leucobotmodel.model.service.JBotUserService;
import com.obroro.leucobotmodel.model.service.JBotUsersRequestService;
import com.obroro.leucobotmodel.model.service.JCarouselButtonService;
import com.obroro.leucobotmodel.model.service.JCarouselService;
import com.obroro.leucobotmodel.model.service.JCartItensService;
import com.obroro.leucobotmodel.model.service.JCartTypeService;
import com.obroro.leucobotmodel.model.service.JCategoryService;
import com.obroro.leucobotmodel.model.service.JEventTrackerService;
import com.obroro.leucobotmodel.model.service.JItemService;
import com.obroro.leucobotmodel.model.service.JPermissionService;
import com.obroro.leucobotmodel.model.service.JPropertyService;
import com.obroro.leucobotmodel.model.service.JRequestServiceService;
import com.obroro.leucobotmodel.model.service.JSectionService;
import com.obroro.leucobotmodel.model.service.JUserConfigService;
import com.obroro.leucobotmodel.model.service.JUserService;
import com.obroro.leucobotmodel.model.service.jwt.IBaseJWTService;
import com.obroro.leucobotmodel.model.service.jwt.JWTService;

/**
 * Has no fields and no constructor logic, so no call order is needed and a getter can be called
 * from anywhere, including from inside a DAO in the middle of reading a result set.
 */
public class JServiceLocator {

    /**
     * A fresh JBotUsersRequestDAO is created on every call, so two services from two calls never
     * share a DAO object.
     */
    public static JBotUsersRequestService getBotUsersRequestService() {
        return new JBotUsersRequestService(new JBotUsersRequestDAO());
    }

    public static JBotUserService getBotUserService() {
        return new JBotUserService(new JBotUserDAO());
    }

    public static JBotDefaultPhotoService getDefaultPhotoService() {
        return new JBotDefaultPhotoService(new JBotDefaultPhotoDAO());
    }

    public static JBotMessageService getBotMessageService() {
        return new JBotMessageService(new JBotMessageDAO());
    }

    public static JPropertyService getPropertyService() {
        return new JPropertyService(new JPropertyDAO());
    }

    /**
     * JAuthorizationDAO.extract calls this once for each authorization whose user_fk is above
     * zero, so reading N such authorizations builds N services and N DAOs.
     */
    public static JUserService getUserService() {
        return new JUserService(new JUserDAO());
    }

    public static JUserConfigService getUserConfigService() {
        return new JUserConfigService(new JUserConfigDAO());
    }

    /**
     * The returned service wraps a new JAuthorizationDAO, the class that reads, writes and merges
     * authorization rows with their bot users.
     */
    public static JAuthorizationService getAuthorizationService() {
        return new JAuthorizationService(new JAuthorizationDAO());
    }

    public static JBotMaintenanceService getMaintenanceService() {
        return new JBotMaintenanceService(new JBotMaintenanceDAO());
    }

    /**
     * Unlike most getters, this one passes no DAO, so whatever storage the backup service uses is
     * set up inside that class.
     */
    public static JBackupService getBackupService() {
        return new JBackupService();
    }

    public static JCartItensService getCartItensService() {
        return new JCartItensService(new JCartItensDAO());
    }

    public static JCartTypeService getCartTypeService() {
        return new JCartTypeService(new JCartTypeDAO());
    }

    public static JCategoryService getCategoryService() {
        return new JCategoryService(new JCategoryDAO());
    }

    public static JItemService getItemService() {
        return new JItemService(new JItemDAO());
    }

    /**
     * The declared return type is the IBaseJWTService interface rather than JWTService, so callers
     * can use only the interface's methods unless they cast.
     */
    public static IBaseJWTService getJWTService() {
        return new JWTService();
    }

    public static JEventTrackerService getEventTrackerService() {
        return new JEventTrackerService(new JEventTrackerDAO());
    }

    /**
     * Also built with no DAO argument, the same as the backup and JWT services.
     */
    public static JGuestCenterService getGuestCenterService() {
        return new JGuestCenterService();
    }

    public static JRequestServiceService getRequestServiceService() {
        return new JRequestServiceService(new JRequestServiceDAO());
    }

    public static JSectionService getSectionService() {
        return new JSectionService(new JSectionDAO());
    }

    public static JPermissionService getPermissionService() {
        return new JPermissionService(new JPermissionDAO());
    }

    public static JCarouselService getCarouselService() {
        return new JCarouselService(new JCarouselDAO());
    }

    public static JCarouselButtonService getCarouselButtonService() {
        return new JCarouselButtonService(new JCarouselButtonDAO());
    }
}
