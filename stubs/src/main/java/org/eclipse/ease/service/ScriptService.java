// Stand-in for Eclipse EASE's script service: runs scripts on the JSR-223 engines of the class path.
package org.eclipse.ease.service;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ease.ScriptResult;

public class ScriptService implements IScriptService {

	private final static ScriptService INSTANCE = new ScriptService();
	private final static String MODULES = "org.eclipse.ease.modules";

	private final ScriptEngineManager manager = new ScriptEngineManager(ClassLoader.getSystemClassLoader());

	public static IScriptService getService() {
		return INSTANCE;
	}

	public static ScriptService getInstance() {
		return INSTANCE;
	}

	@Override
	public List<EngineDescription> getEngines() {
		return manager.getEngineFactories().stream().map(EngineDescription::new).toList();
	}

	public Object executeScript(String location, String engineID, String[] arguments) throws Exception {
		ScriptEngine engine = (engineID != null) ? manager.getEngineByName(engineID)
				: manager.getEngineByExtension(location.substring(location.lastIndexOf('.') + 1));
		if (engine == null) {
			throw new IllegalArgumentException("No script engine for " + (engineID != null ? engineID : location));
		}
		engine.put("argv", arguments);
		for (IConfigurationElement module : Platform.getExtensionRegistry().getConfigurationElementsFor(MODULES)) {
			engine.put(module.getAttribute("name"), module.createExecutableExtension("class"));
		}
		try (Reader reader = new InputStreamReader(new URL(Path.of("").toUri().toURL(), location).openStream())) {
			Object result = engine.eval(reader);
			return (result == null || "undefined".equals(result)) ? ScriptResult.VOID : result;
		}
	}

}
