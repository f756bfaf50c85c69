/*
 * Checks that two ids generated for the same class are distinct and 32 lowercase hex characters
 * long.
 */
package app.uuid;

import junit.framework.TestCase;

public class UuidGeneratorTest extends TestCase {

	public void testGenerateGivesDistinctUuidsWithARisingCounter() {
		UuidGenerator generator = new UuidGenerator();
		String first = generator.generate(UuidGenerator.class);
		String second = generator.generate(UuidGenerator.class);
		assertTrue(first.matches("[0-9a-f]{32}"));
		assertTrue(second.matches("[0-9a-f]{32}"));
		assertFalse(first.equals(second));
		// The last four hex characters, read as a number, rise by exactly one between calls, such
		// as 00a3 then 00a4.
		assertEquals(Integer.parseInt(first.substring(28), 16) + 1, Integer.parseInt(second.substring(28), 16));
	}
}
