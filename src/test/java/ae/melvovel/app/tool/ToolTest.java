/*
 * Plain JUnit checks of the tool helpers: number checking and parsing, query splitting, MIME
 * lookup and a failed folder creation.
 */
package ae.melvovel.app.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void numbersAreCheckedAndParsedWhole() {
		assertTrue(Num.isNumber("-1.5e-3"));
		assertFalse(Num.isNumber("1-2"));
		assertFalse(Num.isNumber("-"));
		assertFalse(Num.isNumber("."));
		assertFalse(Num.isNumber("e"));
		// A 23-digit number is beyond a double's precision. Near 1.2e22 one step is 2^21, about
		// 2.1e6, so a delta of 1e7 allows a few steps.
		assertEquals(1.2345678901234567e22, Num.parseDouble("12345678901234567890123"), 1e7);
		assertEquals(12.5, Num.parseDouble("12.5"), 0);
	}

	@Test
	public void queryValueKeepsItsEqualsSigns() {
		// Only the first '=' splits a pair, so the value keeps its trailing '='.
		assertEquals("YWI=", URL.parseQuery("t=YWI=&x=1", Code.UTF8).get("t").get(0));
		assertEquals("1", URL.parseQuery("t=YWI=&x=1", Code.UTF8).get("x").get(0));
	}

	@Test
	public void svgIsServedAsAnImage() {
		assertEquals("image/svg+xml", Mime.getMime("svg"));
	}

	@Test
	public void folderThatCannotBeMadeIsAnError() throws Exception {
		// A plain file stands where the parent folder should be, so Dir.create must throw a Throw
		// rather than return.
		File file = folder.newFile("plain");
		try {
			Dir.create(new File(file, "sub").getPath());
			fail();
		} catch (Throw e) {
			assertTrue(e.getMessage().contains("创建文件夹"));
		}
	}
}
