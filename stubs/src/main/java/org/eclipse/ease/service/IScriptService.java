// Stand-in for Eclipse EASE's script service interface.
package org.eclipse.ease.service;

import java.util.List;

public interface IScriptService {

	List<EngineDescription> getEngines();

}
