package example;

import au.com.valdelix.lm.Manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class ExampleTest extends TestCase {

	// runs the example in its own process, with a third argument after the name space, while this test holds its key;
	// both returns then come at once, as from a pipe
	public void testInvalidUntilTheKeyIsFreed() throws Exception {
		Manager manager = new Manager("example-test-key", "example-test-ns");
		assertEquals(manager.getStrLicenced(), manager.getLicenceStatus());
		Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "example.Example", "example-test-key", "example-test-ns", "more")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(example.getInputStream()));
		Writer in = new OutputStreamWriter(example.getOutputStream());
		assertTrue(statusLine(out).startsWith("The Key example-test-key is INVALID."));
		manager.close();
		in.write("\n\n");
		in.flush();
		assertEquals("The Key example-test-key is valid", statusLine(out));
		assertTrue(example.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, example.exitValue());
	}

	private static String statusLine(BufferedReader out) throws IOException {
		String line = out.readLine();
		while (!line.startsWith("The Key ")) {
			line = out.readLine();
		}
		return line;
	}
}
