/*
 * Checks that a key missing from the messages comes back wrapped in exclamation marks.
 */
package au.com.valdelix.lm;

import junit.framework.TestCase;

public class MessagesTest extends TestCase {

	public void testMissingKeyComesBackMarked() {
		assertEquals("!no.such.key!", Messages.getString("no.such.key"));
	}
}
