// Stand-in for the Velrator platform's command handler interface.
package com.velrator.platform.cli;

public interface ICliCommandHandler {

	int EXIT_OK = 0;

	int execute(ISystemConsoleWrapper console, String[] args);

	void printHelp(ISystemConsoleWrapper console);

}
