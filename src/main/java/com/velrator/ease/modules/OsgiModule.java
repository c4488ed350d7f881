/*
 * Lets scripts fetch an OSGi service by bundle symbolic name and class name, loading the class
 * through that bundle; every failure yields null.
 */
package com.velrator.ease.modules;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ease.modules.WrapToScript;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class OsgiModule {

	@WrapToScript
	public static Object getService(String bundleId, String className) {
		Bundle bundle = Platform.getBundle(bundleId);

		// A bundle without a context, such as one not started, yields null like an unknown bundle.
		if (bundle != null && bundle.getBundleContext() != null) {
			BundleContext context = bundle.getBundleContext();
			ServiceReference<?> serviceRef = null;

			try {
				final Class<?> clazz = bundle.loadClass(className);
				serviceRef = context.getServiceReference(clazz);
				// No service registered under that class gives null.
				if (serviceRef == null) {
					return null;
				}
				return context.getService(serviceRef);
			} catch (ClassNotFoundException e) {
				// Only a class the bundle cannot load is logged.
				Platform.getLog(OsgiModule.class).log(Status.error("Error loading class", e));
			}
		}

		return null;
	}

}
