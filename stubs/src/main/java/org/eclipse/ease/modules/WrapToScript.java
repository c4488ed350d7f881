// Stand-in for Eclipse EASE's marker of the module methods that scripts call.
package org.eclipse.ease.modules;

/**
 * With no retention, this stub's marker is invisible to reflection at run time, unlike EASE's,
 * which keeps it at run time.
 */
public @interface WrapToScript {
}
