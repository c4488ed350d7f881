/*
 * Provides the "ease" command-line handler, registered as an OSGi component, with two subcommands:
 * list-engines prints each engine's name and ID from the script service, and run executes one
 * script. execute dispatches on the first argument and passes the rest to the run path. The run
 * path parses options into a map, optionally refreshes the workspace, runs the script, turns its
 * result into an exit code, and finally saves the workspace and releases the instance location.
 * The console passed to execute is kept in a field so the private helpers can report errors.
 */
package com.velrator.ease.cli.commands;

import com.velrator.platform.cli.ICliCommandHandler;
import com.velrator.platform.cli.ISystemConsoleWrapper;
import com.velrator.platform.cli.annotations.CliCommandHandlerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ease.ScriptResult;
import org.eclipse.ease.service.EngineDescription;
import org.eclipse.ease.service.IScriptService;
import org.eclipse.ease.service.ScriptService;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.service.component.annotations.Component;

@CliCommandHandlerConfig(command = "ease", description = "", needsWorkspace = true)
@Component(service = ICliCommandHandler.class)
public class EaseCommand implements ICliCommandHandler {

	private final static String COMMAND_LIST_ENGINES = "list-engines";
	private final static String COMMAND_RUN = "run";

	/**
	 * Map key under which extractInputParameters stores the arguments that follow the script
	 * location; it is not a command-line flag.
	 */
	private static final String SCRIPT_ARGUMENTS = "scriptArguments";
	private static final String ARG_SCRIPT = "-script";
	private static final String ARG_ENGINE = "-engine";
	private static final String ARG_REFRESH_WORKSPACE = "-refreshWorkspace";

	private ISystemConsoleWrapper console;

	@Override
	public int execute(ISystemConsoleWrapper console, String[] args) {
		this.console = console;

		// Both a missing and an unknown subcommand print help yet still return EXIT_OK; only the
		// run path returns -1.
		if (args.length < 1) {
			printHelp(console);
		} else if (COMMAND_LIST_ENGINES.equals(args[0])) {
			return executeListEnginesCommand();
		} else if (COMMAND_RUN.equals(args[0])) {
			// Drops the subcommand word so run's parser sees only its options, e.g.
			// ["run","-script","a.js","x"] becomes ["-script","a.js","x"].
			return executeRunCommand(Arrays.copyOfRange(args, 1, args.length));
		} else {
			console.printf("Unknown command ease %s%n", args[0]);
			printHelp(console);
		}

		return ICliCommandHandler.EXIT_OK;
	}

	private int executeListEnginesCommand() {
		console.println("Name: engineID");
		console.println("==============");
		IScriptService service = ScriptService.getService();
		for (EngineDescription description : service.getEngines()) {
			console.printf("\t%s: %s%n", description.getName(), description.getID());
		}

		return ICliCommandHandler.EXIT_OK;
	}

	private int executeRunCommand(String[] args) {
		Map<String, List<String>> parameters = extractInputParameters(args);
		// Null or empty means the parser already reported an error; a run with no options still
		// yields a map holding only the script argument list, which falls through to the missing
		// -script check below.
		if (parameters == null || parameters.isEmpty()) {
			printRunCommandHelp(console);
			return -1;
		}
		// The workspace is loaded before -script is validated, so the finally block saves and
		// releases it on every exit path, including the early returns.
		Location location = this.loadWorkspace(parameters);
		try {
			String scriptLocation;
			if (parameters.containsKey(ARG_SCRIPT)) {
				scriptLocation = parameters.get(ARG_SCRIPT).get(0);
			} else {
				console.errorf("Invalid command line argument%n\tParameter '%s' is required%n", ARG_SCRIPT);
				printRunCommandHelp(console);
				return -1;
			}
			String engineID = null;
			if (parameters.containsKey(ARG_ENGINE)) {
				engineID = parameters.get(ARG_ENGINE).get(0);
			}
			// Always present because the parser seeds this key before scanning.
			String[] arguments = parameters.get(SCRIPT_ARGUMENTS).toArray(new String[0]);
			try {
				// engineID stays null when -engine was not given.
				Object result = ScriptService.getInstance().executeScript(scriptLocation, engineID, arguments);
				return getScriptResult(result);
			} catch (Throwable t) {
				console.errorln(t.getMessage());
				return -1;
			}
		} finally {
			this.persistAndReleaseWorkspace(location);
		}
	}

	private Location loadWorkspace(Map<String, List<String>> parameters) {
		Location location = Platform.getInstanceLocation();
		// Without -refreshWorkspace or an instance location the workspace is used as is; a refresh
		// failure is reported but does not stop the run.
		if ((location != null) && parameters.containsKey(ARG_REFRESH_WORKSPACE)) {
			try {
				ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE,
						new NullProgressMonitor());
			} catch (CoreException e) {
				console.errorln("Failed to refresh workspace: " + e.getMessage());
			}
		}
		return location;
	}

	private void persistAndReleaseWorkspace(Location location) {
		if (location != null) {
			try {
				// Saves the whole workspace; release sits in finally so the location is freed even
				// when the save throws.
				ResourcesPlugin.getWorkspace().save(true, null);
			} catch (CoreException e) {
				console.errorln("Failed to save workspace: " + e.getMessage());
			} finally {
				location.release();
			}
		}
	}

	/**
	 * Tries in order: null or VOID gives 0, then an Integer adapter, integer text, decimal text
	 * truncated toward zero, and finally a boolean where only "true" in any case gives 0. For
	 * example "3.7" fails parseInt and becomes 3 via Double, while "abc" parses as false and gives
	 * -1.
	 */
	private int getScriptResult(Object result) {
		if (result == null || ScriptResult.VOID.equals(result)) {
			return 0;
		}
		Integer i = Adapters.adapt(result, Integer.class);
		if (i != null) {
			return i;
		}
		try {
			return Integer.parseInt(result.toString());
		} catch (NumberFormatException e) {
		} // not an integer
		try {
			return Double.valueOf(result.toString()).intValue();
		} catch (NumberFormatException e) {
		} // not a double
		return Boolean.parseBoolean(result.toString()) ? 0 : -1;
	}

	/**
	 * Options may appear in any order before -script; everything after the script location, even
	 * text that looks like an option, goes to the script. A repeated -engine keeps the last value.
	 * An unknown token or a flag missing its value prints an error and returns an empty map.
	 * Example: "-engine js -script a.js -engine x" gives engine js, script a.js and script
	 * arguments [-engine, x].
	 */
	private Map<String, List<String>> extractInputParameters(String[] arguments) {
		Map<String, List<String>> parameters = new HashMap<>();
		List<String> scriptArgs = new ArrayList<>();
		parameters.put(SCRIPT_ARGUMENTS, scriptArgs);
		for (int index = 0; index < arguments.length; index++) {
			if (parameters.containsKey(ARG_SCRIPT)) {
				// all arguments after the script location are passed to the script
				scriptArgs.add(arguments[index]);
			} else if (ARG_SCRIPT.equals(arguments[index])) {
				if (index + 1 >= arguments.length) {
					console.errorln("Invalid command line argument\n\t<script location> is missing");
					return Collections.emptyMap();
				} else {
					parameters.put(ARG_SCRIPT, List.of(arguments[index + 1]));
					// Skips the consumed value so it is not read as the next option.
					index++;
				}
			} else if (ARG_REFRESH_WORKSPACE.equals(arguments[index])) {
				// Only the key's presence matters; this flag takes no value.
				parameters.put(ARG_REFRESH_WORKSPACE, Collections.emptyList());
			} else if (ARG_ENGINE.equals(arguments[index])) {
				if (index + 1 >= arguments.length) {
					console.errorln("Invalid command line argument\n\t<engine ID> is missing");
					return Collections.emptyMap();
				} else {
					parameters.put(ARG_ENGINE, List.of(arguments[index + 1]));
					index++;
				}
			} else {
				console.errorf("Invalid command line argument%n\tInvalid argument: %s%n", arguments[index]);
				return Collections.emptyMap();
			}
		}

		return parameters;
	}

	private void printRunCommandHelp(ISystemConsoleWrapper console) {
		console.println(
				"\trun -engine <engineID> -refreshWorkspace -script <script location> <script parameters>");
		console.println("\t\tExecute a single script from the workspace or file system.");
		console.println("\tOptions:");
		console.println(
				"\t\t-refreshWorkspace - (Optional) Performs a refresh to synchronize the workspace with the local file system.");
		console.println(
				"\t\t-engine <engineID> - (Optional) Script engine ID to use. If not provided, the default engine for the given script source will be used.");
		console.println("\t\t-script <script location> - Script location to execute from. Either an absolute path or a URL.");
		console.println(
				"\t\t<script parameters> will be passed to the script as String[] in the variable 'argv'.");
	}

	@Override
	public void printHelp(ISystemConsoleWrapper console) {
		console.println("EASE commands:\n");
		console.println("\t" + COMMAND_LIST_ENGINES);
		console.println("\t\tProvides a list of available script engines.");
		console.println("\t\tNo additional command-line arguments are supported.\n");

		printRunCommandHelp(console);
	}

}
