/*
 * Unit tests for Manager that build managers from an id string and optionally a key string and a
 * count, then assert which of two status strings each one reports. getLicenceStatus is checked
 * right after construction, and verify is checked after other managers are closed or dropped. Each
 * test builds its own managers. All text values come from the strings table, which is built once
 * when the class loads by XOR-ing each char of its literals with a key that depends on its
 * position. Expected statuses are compared by equals, so the tests rely only on equal text.
 */
package au.com.valdelix.lm.licence;

import au.com.valdelix.lm.Manager;

import app.uuid.UuidGenerator;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenceTest extends TestCase {
	/**
	 * Each test instance gets its own logger, named after the runtime class.
	 */
	Log log = LogFactory.getLog(getClass());
	/**
	 * Static, so a value set before the suite runs applies to every instance built afterwards.
	 */
	public static boolean disabled;
	private static String[] strings = {
			unmask("R54}u]9ws~Gfw"),
			unmask("K2;qx[2$}\177"),
			unmask("R1zl~M(zs~Gq6"),
			unmask("R1zl~M(zs~Gq5"),
			unmask("R54}uM93"),
			unmask("R1zl~M(zvh\023="),
			unmask("R1zl~M(zs~Gq4"),
			unmask("R1zl~M(zvh\023>")};

	// reverses the rolling XOR mask of the embedded strings
	private static String unmask(String masked) {
		// toCharArray returns a new array, so the literal passed in is left unchanged.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five chars: index 7 gives 7 % 5 = 2 and key 87, and index 10
			// starts the cycle again at 62. Applying the same XOR twice restores a char.
			switch (i % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 92;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * JUnit 3 builds one instance per test method, so the constructor may run several times in one
	 * suite.
	 */
	public LicenceTest(String name) {
		super(name);
		// The flag is flipped once for each instance built while disabled is set, so its final
		// value depends on whether that number is odd or even.
		if (disabled) UuidGenerator.toggle = !UuidGenerator.toggle;
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * strings[3] and strings[2] each give a distinct id through their hashCode as decimal text. A
	 * second manager on strings[2]'s id is expected to get strings[1] while the first is still
	 * open.
	 */
	public void testLicenceStates() {
		try {
			Manager manager = new Manager(
					new StringBuffer().append(strings[3].hashCode()).toString());
			assertTrue(strings[4].equals(manager.getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
					.toString());
			Manager manager2 = new Manager(new StringBuffer().append(
					strings[2].hashCode()).toString());
			assertTrue(strings[4].equals(manager2.getLicenceStatus()));
			Manager manager3 = new Manager(new StringBuffer().append(strings[2].hashCode())
					.toString());
			assertTrue(strings[1].equals(manager3.getLicenceStatus()));
			manager = null;
			// gc is only a request, yet the next assertion expects strings[3]'s id to give
			// strings[4] again once the first manager is dropped.
			System.gc();
			manager3 = new Manager(String.valueOf(strings[3].hashCode()));
			assertTrue(strings[4].equals(manager3.getLicenceStatus()));
			// After close, a new manager on the same id is expected to get strings[4] again.
			manager2.close();
			manager2 = null;
			manager2 = new Manager(String.valueOf(strings[2].hashCode()));
			assertTrue(strings[4].equals(manager2.getLicenceStatus()));
			manager2 = null;
			manager3 = null;
			manager = null;
		} catch (Exception e) {
			// Exceptions fail this test. The other tests only print them.
			fail(e.getMessage());
		}
	}

	public void testVerifyLoop() {
		// Copied once into a local, so the branches below all see the same value even if the
		// static changes.
		boolean disabled = LicenceTest.disabled;
		try {
			System.gc();
			Manager manager = new Manager(
					new StringBuffer().append(strings[3].hashCode()).toString());
			assertTrue(strings[4].equals(manager.getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
					.toString());
			Manager manager2 = new Manager(new StringBuffer().append(
					strings[2].hashCode()).toString());
			assertTrue(strings[4].equals(manager2.getLicenceStatus()));
			int n = 1;
			// Runs 9 times, for n = 1 to 9, and checks that repeated verify calls return the same
			// status.
			while (n < 10) {
				assertTrue(strings[4].equals(manager.verify()));
				++n;
			}
			n = 1;
			if (!disabled) {
				while (n < 10) {
					assertTrue(strings[4].equals(manager2.verify()));
					++n;
				}
				if (!disabled) {
					Manager manager3 = new Manager(new StringBuffer().append(strings[2].hashCode())
							.toString());
					assertTrue(strings[1].equals(manager3.getLicenceStatus()));
					n = 1;
					while (n < 10) {
						assertTrue(strings[1].equals(manager3.verify()));
						++n;
					}
					if (!disabled) {
						manager2 = null;
						System.gc();
						// manager2 is dropped but not closed. verify on the duplicate is then
						// expected to return strings[4].
						assertTrue(strings[4].equals(manager3.verify()));
					}
				}
			}
		} catch (Exception e) {
			// Assertion failures are Errors, not Exceptions, so they still reach JUnit. Only other
			// exceptions are swallowed here.
			e.printStackTrace();
		}
	}

	public void testVerify() {
		try {
			System.gc();
			Manager manager = new Manager(
					new StringBuffer().append(strings[3].hashCode()).toString());
			assertTrue(strings[4].equals(manager.getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
					.toString());
			Manager manager2 = new Manager(new StringBuffer().append(
					strings[2].hashCode()).toString());
			assertTrue(strings[4].equals(manager2.getLicenceStatus()));
			assertTrue(strings[4].equals(manager.verify()));
			assertTrue(strings[4].equals(manager2.verify()));
			Manager manager3 = new Manager(new StringBuffer().append(strings[2].hashCode())
					.toString());
			assertTrue(strings[1].equals(manager3.getLicenceStatus()));
			assertTrue(strings[1].equals(manager3.verify()));
			manager2.close();
			// After close, the stored status reads strings[1], while the verify call after it
			// returns strings[4].
			assertTrue(strings[1].equals(manager2.getLicenceStatus()));
			assertTrue(strings[4].equals(manager2.verify()));
			manager2.close();
			manager2 = null;
			assertTrue(strings[4].equals(manager3.verify()));
			System.gc();
			assertTrue(strings[4].equals(manager3.verify()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testLicenceWithKey() {
		try {
			System.gc();
			// The two-argument form also passes a key. Here the first manager's status must equal
			// getStrLicenced.
			Manager manager = new Manager(
					new StringBuffer().append(strings[3].hashCode()).toString(),
					strings[5]);
			assertTrue(manager.getStrLicenced().equals(manager.getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
					.toString());
			Manager manager2 = new Manager(new StringBuffer().append(
					strings[2].hashCode()).toString(), strings[5]);
			assertTrue(strings[4].equals(manager2.getLicenceStatus()));
			assertTrue(strings[4].equals(manager.verify()));
			assertTrue(strings[4].equals(manager2.verify()));
			Manager manager3 = new Manager(new StringBuffer().append(strings[2].hashCode())
					.toString(), strings[5]);
			assertTrue(strings[1].equals(manager3.getLicenceStatus()));
			assertTrue(strings[1].equals(manager3.verify()));
			// Same id as manager2 but with key strings[7]. It is expected to get strings[4], so a
			// manager with the other key does not count as a duplicate.
			Manager manager4 = new Manager(new StringBuffer().append(
					strings[2].hashCode()).toString(), strings[7]);
			assertTrue(strings[4].equals(manager4.getLicenceStatus()));
			assertTrue(strings[4].equals(manager4.verify()));
			Manager manager5 = new Manager(new StringBuffer().append(strings[2].hashCode())
					.toString(), strings[7]);
			assertTrue(strings[1].equals(manager5.getLicenceStatus()));
			assertTrue(strings[1].equals(manager5.verify()));
			manager4.close();
			manager4 = null;
			// After manager4 closes, manager5 still reads strings[1] until verify runs. Only after
			// verify does getLicenceStatus read strings[4], so verify is what updates the stored
			// status.
			assertTrue(strings[1].equals(manager5.getLicenceStatus()));
			assertTrue(strings[4].equals(manager5.verify()));
			assertTrue(strings[4].equals(manager5.getLicenceStatus()));
			manager2.close();
			assertTrue(strings[1].equals(manager2.getLicenceStatus()));
			assertTrue(strings[4].equals(manager2.verify()));
			manager2.close();
			manager2 = null;
			assertTrue(strings[4].equals(manager3.verify()));
			System.gc();
			assertTrue(strings[4].equals(manager3.verify()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testManagerArray() {
		boolean disabled = LicenceTest.disabled;
		System.gc();
		Manager managers[] = null;
		Manager manager;
		try {
			managers = new Manager[5];
			int i = 0;
			while (i < managers.length) {
				managers[i] = new Manager(new StringBuffer().append(
						strings[6].hashCode()).toString(), strings[5], 5);
				assertTrue(managers[i].getStrLicenced().equals(
						managers[i].getLicenceStatus()));
				log.debug(new StringBuffer(strings[0]).append(
						managers[i].getLicenceKey()).toString());
				++i;
			}
			manager = new Manager(new StringBuffer().append(strings[6].hashCode())
					.toString(), strings[5], 5);
			if (!disabled) {
				// A sixth manager past the count of 5 is expected to be unlicensed, unless
				// disabled is set.
				assertTrue(manager.getStrUnlicenced().equals(manager.getLicenceStatus()));
				log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
						.toString());
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public void testUnlicencedManagers() {
		System.gc();
		Manager managers[] = null;
		try {
			managers = new Manager[2];
			// strings[6] is passed as the id directly, not through hashCode as in the other tests.
			Manager manager = new Manager(strings[6], strings[5]);
			assertTrue(manager.getStrLicenced().equals(manager.getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
					.toString());
			int i = 0;
			while (i < managers.length) {
				// With one manager already licensed on this id and key, each further manager
				// starts unlicensed.
				managers[i] = new Manager(strings[6], strings[5]);
				assertTrue(managers[i].getStrUnlicenced().equals(
						managers[i].getLicenceStatus()));
				log.debug(new StringBuffer(strings[0]).append(
						managers[i].getLicenceKey()).toString());
				++i;
			}
			// verify on the manager that already holds the licence is expected to leave it
			// licensed.
			manager.verify();
			assertTrue(manager.getStrLicenced().equals(manager.getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
					.toString());
			manager.close();
			manager = null;
			// Once the holder is closed, verify on an unlicensed manager is expected to take the
			// licence.
			managers[0].verify();
			assertTrue(managers[0].getStrLicenced().equals(
					managers[0].getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(
					managers[0].getLicenceKey()).toString());
			manager = new Manager(strings[6], strings[5]);
			assertTrue(manager.getStrUnlicenced().equals(manager.getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(manager.getLicenceKey())
					.toString());
			// The new manager built at 273 holds no licence. managers[1] is still expected to stay
			// unlicensed after verify, while managers[0] keeps its licence.
			managers[1].verify();
			assertTrue(managers[1].getStrUnlicenced().equals(managers[1].getLicenceStatus()));
			log.debug(new StringBuffer(strings[0]).append(managers[1].getLicenceKey())
					.toString());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
