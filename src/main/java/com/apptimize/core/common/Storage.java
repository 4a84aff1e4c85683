/*
 * Treats a text file as a list of UTF-8 lines. append adds one line with a line separator and
 * creates the file if needed, and readLines returns the lines in order.
 */
package com.apptimize.core.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
	A file of lines: appended to, read back whole
*/
public class Storage {

	public enum Mode { OnFlash }

	private final File file;

	public Storage(File file, Mode mode) {
		this.file = file;
	}

	public synchronized void append(String line) throws IOException {
		Files.write(file.toPath(), Collections.singletonList(line), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	public synchronized List<String> readLines() throws IOException {
		// A file that has not been written yet reads as an empty list rather than an error.
		return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}
}
