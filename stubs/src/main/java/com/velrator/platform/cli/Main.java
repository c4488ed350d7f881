// Stand-in for the Velrator platform's command line: its launcher and host application.
package com.velrator.platform.cli;

import com.velrator.platform.cli.annotations.CliCommandHandlerConfig;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class Main implements IApplication, ISystemConsoleWrapper {

	private final static String BUNDLES = "org.eclipse.equinox.common@2:start,org.apache.felix.scr@2:start,"
			+ "org.eclipse.core.runtime@start,org.eclipse.core.jobs,org.eclipse.equinox.registry,"
			+ "org.eclipse.equinox.preferences,org.osgi.service.prefs,org.eclipse.core.contenttype,"
			+ "org.eclipse.equinox.app,org.eclipse.core.resources,org.eclipse.core.expressions,"
			+ "org.eclipse.core.filesystem,org.osgi.service.component,org.osgi.util.promise,"
			+ "org.osgi.util.function,com.velrator.stubs,com.velrator.ease";

	public static void main(String[] args) throws Exception {
		EclipseStarter.setInitialProperties(Map.of("osgi.bundles", BUNDLES, "osgi.checkConfiguration", "true",
				"osgi.instance.area", "@noDefault", "eclipse.application", "com.velrator.platform.cli.application"));
		System.exit(EclipseStarter.run(args, null) instanceof Integer code ? code : 1);
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = Platform.getApplicationArgs();
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		Map<String, ICliCommandHandler> handlers = new TreeMap<>();
		for (ServiceReference<ICliCommandHandler> reference : bundleContext
				.getServiceReferences(ICliCommandHandler.class, null)) {
			ICliCommandHandler handler = bundleContext.getService(reference);
			handlers.put(getConfig(handler).command(), handler);
		}
		ICliCommandHandler handler = args.length > 0 ? handlers.get(args[0]) : null;
		if (handler == null) {
			handlers.forEach((command, each) -> {
				println(command);
				each.printHelp(this);
			});
			return 1;
		}
		Location workspace = Platform.getInstanceLocation();
		if (getConfig(handler).needsWorkspace() && !(workspace.isSet() && workspace.lock())) {
			errorln("A free workspace is needed: -data <folder>");
			return 1;
		}
		return handler.execute(this, Arrays.copyOfRange(args, 1, args.length));
	}

	private CliCommandHandlerConfig getConfig(ICliCommandHandler handler) {
		return handler.getClass().getAnnotation(CliCommandHandlerConfig.class);
	}

	@Override
	public void stop() {
	}

}
