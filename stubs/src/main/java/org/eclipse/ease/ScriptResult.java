// Stand-in for Eclipse EASE's script result: VOID marks a script that returns no value.
package org.eclipse.ease;

public class ScriptResult {

	public final static Object VOID = new Object();

}
