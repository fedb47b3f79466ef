/*
 * Declares the GWT AutoBean factory for the shared model interfaces; each method wraps an existing
 * implementation of one interface in an AutoBean that delegates to it.
 */
package com.elrelix.webclient.shared.autobean;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;

public interface FWBeanFactory extends AutoBeanFactory {

	AutoBean<IObjectsPool> objectsPool(IObjectsPool toWrap);

	AutoBean<IFWObject> fwObject(IFWObject toWrap);

	AutoBean<IObjectClass> objectClass(IObjectClass toWrap);

	AutoBean<IObjectFolder> objectFolder(IObjectFolder toWrap);

	AutoBean<IActivity> activity(IActivity toWrap);
	
}
