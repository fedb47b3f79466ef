/*
 * Connects to the four remote API services of one endpoint: each is looked up by a fixed name in
 * the endpoint's remote object register and wrapped in its typed proxy by the matching Factory.
 * All lookups happen eagerly in the constructor, in the order authentication, messaging, session
 * manager, storage. A TimeOutException from any lookup aborts construction, so no instance exists
 * with only some services set. The package-visible final fields are then read directly by callers.
 */
package com.ixvovex.pro.api.impl;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObjectRegister;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.pro.armi.api.Api.IAuthenticationService;
import com.ixvovex.pro.armi.api.Api.IMessagingService;
import com.ixvovex.pro.armi.api.Api.ISessionManagerService;
import com.ixvovex.pro.armi.api.Api.IStorageService;

final class ServiceHolder {
	final IAuthenticationService authenticationService;
	final IMessagingService messagingService;
	final ISessionManagerService sessionManagerService;
	final IStorageService storageService;

	ServiceHolder(ICore armiCore, String endpoint) throws TimeOutException {
	        // The register is fetched once and reused for all four lookups rather than asked for
	        // again per service.
	        IObjectRegister remoteArmiRegister = armiCore.getRemoteObjectRegister(endpoint);
		authenticationService = getAuthenticationService(remoteArmiRegister);
		messagingService = getMessagingService(remoteArmiRegister);
		sessionManagerService = getSessionManagerService(remoteArmiRegister);
		storageService = getStorageService(remoteArmiRegister);
	}

	private ISessionManagerService getSessionManagerService(IObjectRegister remoteArmiRegister) throws TimeOutException {
		IRemoteObject proSessionManagerServiceObject = getRemoteObject(remoteArmiRegister, "API-SessionManagerService-1.0");
		return ISessionManagerService.Factory.getInstance().create(proSessionManagerServiceObject);
	}

	private IMessagingService getMessagingService(IObjectRegister remoteArmiRegister) throws TimeOutException {
		IRemoteObject proMessagingServiceObject = getRemoteObject(remoteArmiRegister, "API-MessagingService-1.0");
		return IMessagingService.Factory.getInstance().create(proMessagingServiceObject);
	}

	private IAuthenticationService getAuthenticationService(IObjectRegister remoteArmiRegister) throws TimeOutException {
		IRemoteObject proAuthenticationServiceObject = getRemoteObject(remoteArmiRegister, "API-AuthenticationService-1.0");
		return IAuthenticationService.Factory.getInstance().create(proAuthenticationServiceObject);
	}

	/**
	 * Shared by the four getters; each passes a name with a version suffix that must equal the
	 * name registered remotely.
	 */
	private IRemoteObject getRemoteObject(IObjectRegister remoteArmiRegister, String remoteObjectName) throws TimeOutException { 
		return remoteArmiRegister.lookupRemoteObject(remoteObjectName);
	}

	private IStorageService getStorageService(IObjectRegister remoteArmiRegister) throws TimeOutException {
		IRemoteObject proStorageServiceObject = getRemoteObject(remoteArmiRegister, "API-StorageService-1.0");
		return IStorageService.Factory.getInstance().create(proStorageServiceObject);
	}
}
