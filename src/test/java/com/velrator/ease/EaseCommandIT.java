/*
 * Runs the ease command in a separate JVM per call and checks its exit codes and merged console
 * output. The temporary folder serves both as the -data workspace and as the home of the one
 * script file, which each script call overwrites. Output holds only the latest run, so each check
 * of it refers to the call just before.
 */
package com.velrator.ease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EaseCommandIT {

	/**
	 * Script prefix that binds workspace to the resources workspace service, for scripts that
	 * handle projects.
	 */
	private final static String RESOURCES = "var r = 'org.eclipse.core.resources';\n"
			+ "var workspace = OSGi.getService(r, r + '.IWorkspace');\n";

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();

	private String output;

	private int ease(String... args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("java", "-cp", "target/plugins/*", "com.velrator.platform.cli.Main",
				"-data", workspace.getRoot().getPath(), "ease");
		builder.command().addAll(List.of(args));
		Process process = builder.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged in, so error text is in output too.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private String script(String text) throws Exception {
		return Files.writeString(workspace.getRoot().toPath().resolve("s.js"), text).toString();
	}

	@Test
	public void printsHelpAndReportsUnknownCommand() throws Exception {
		assertEquals(0, ease());
		assertTrue(output.contains("list-engines") && output.contains("\trun -engine"));
		assertEquals(0, ease("foo"));
		// An unknown subcommand prints help but still exits 0.
		assertTrue(output.startsWith("Unknown command ease foo\nEASE commands:"));
	}

	@Test
	public void runsScriptWithArgvAndTurnsResultIntoExitCode() throws Exception {
		String location = script("print(java.util.Arrays.toString(argv))");
		assertEquals(0, ease("run", "-script", location, "a", "b"));
		assertTrue(output.contains("[a, b]"));
		String[] results = { "42", "2.5", "true", "false", "foo()" };
		// Expected codes: whole numbers pass through, 2.5 becomes 2, true gives 0, and both false
		// and the failing foo() give 255.
		int[] exitCodes = { 42, 2, 0, 255, 255 };
		for (int i = 0; i < results.length; i++) {
			assertEquals(exitCodes[i], ease("run", "-script", script(results[i])));
		}
		assertTrue(output.contains("\"foo\" is not defined"));
	}

	@Test
	public void listsEnginesAndRunsScriptOnOne() throws Exception {
		assertEquals(0, ease("list-engines"));
		assertTrue(output.contains("Name: engineID") && output.contains("\trhino: rhino"));
		assertEquals(42, ease("run", "-engine", "rhino", "-script", script("42")));
		assertEquals(255, ease("run", "-engine", "nope", "-script", script("42")));
		assertTrue(output.contains("nope"));
	}

	@Test
	public void reportsWrongArguments() throws Exception {
		for (String wrong : new String[] { "run", "run -script", "run -engine", "run -foo" }) {
			assertEquals(255, ease(wrong.split(" ")));
			assertTrue(output.contains("Invalid command line argument") && output.contains("-refreshWorkspace - "));
		}
	}

	@Test
	public void savesAndRefreshesWorkspace() throws Exception {
		String location = script(RESOURCES + "var p = workspace.getRoot().getProject('p');\n"
				+ "if (p.exists()) p.getFile('f').exists(); else { p.create(null); p.open(null); 1 }");
		assertEquals(1, ease("run", "-script", location));
		// f appears on disk behind the workspace's back, so the next run still finds it missing
		// (false, 255) until -refreshWorkspace sees it (true, 0).
		Files.createFile(workspace.getRoot().toPath().resolve("p/f"));
		assertEquals(255, ease("run", "-script", location));
		assertEquals(0, ease("run", "-refreshWorkspace", "-script", location));
	}

	@Test
	public void getsServicesForScripts() throws Exception {
		String location = script(RESOURCES + "workspace != null && OSGi.getService(r, r + '.IProject') == null\n"
				+ "&& OSGi.getService(r, 'Nothing') == null && OSGi.getService('nothing', 'Nothing') == null\n"
				+ "&& OSGi.getService(f = 'org.osgi.util.function', f + '.Function') == null");
		assertEquals(0, ease("run", "-script", location));
		// At least one failed lookup must be logged in the workspace.
		assertTrue(Files.readString(workspace.getRoot().toPath().resolve(".metadata/.log")).contains("Error loading"));
	}

}
