// Stand-in for the Velrator platform's console: standard output and standard error.
package com.velrator.platform.cli;

public interface ISystemConsoleWrapper {

	default void println(String text) {
		System.out.println(text);
	}

	default void printf(String format, Object... args) {
		System.out.printf(format, args);
	}

	default void errorln(String text) {
		System.err.println(text);
	}

	default void errorf(String format, Object... args) {
		System.err.printf(format, args);
	}

}
