// Stand-in for Eclipse EASE's engine description: a JSR-223 script engine factory.
package org.eclipse.ease.service;

import javax.script.ScriptEngineFactory;

public class EngineDescription {

	private final ScriptEngineFactory factory;

	EngineDescription(ScriptEngineFactory factory) {
		this.factory = factory;
	}

	public String getName() {
		return factory.getEngineName();
	}

	public String getID() {
		return factory.getNames().get(0);
	}

}
