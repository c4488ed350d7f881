// Stand-in for the Velrator platform's command handler configuration.
package com.velrator.platform.cli.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CliCommandHandlerConfig {

	String command();

	String description();

	boolean needsWorkspace();

}
