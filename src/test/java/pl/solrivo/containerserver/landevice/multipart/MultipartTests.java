/*
 * Tests Multipart.getBytes. Three cases build a Multipart with no parts and expect null, and one
 * checks the exact bytes produced for two parts.
 */
package pl.solrivo.containerserver.landevice.multipart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class MultipartTests {

	@Test
	public void testGetBytesNoneParts() {
		Multipart multipart = new Multipart("123");
		
		assertEquals(null, multipart.getBytes());
	}
	
	@Test
	public void testGetBytesNullBoundry() {
		Multipart multipart = new Multipart(null);
		
		assertEquals(null, multipart.getBytes());
	}

	@Test
	public void testGetBytesEmptyBoundry() {
		Multipart multipart = new Multipart("");
		
		assertEquals(null, multipart.getBytes());
	}
	
	@Test
	public void test() {
		
		BodyPart part1 = new BodyPart();
		part1.setContentType("application/macbinary");
		part1.setContentDisposition("form-data", "file", "image.jpg");
		part1.setBody("image content".getBytes());
		
		BodyPart part2 = new BodyPart();
		part2.setContentDisposition("form-data", "send", null);
		
		Multipart multipart = new Multipart("--boundry1234");
		multipart.addPart(part1);
		multipart.addPart(part2);
		
		StringBuilder expected = new StringBuilder();
		// The boundary string already begins with "--", so the delimiter line shows four dashes.
		expected.append("----boundry1234\r\n");
		// Content-Disposition is expected before Content-Type even though it was set second, so
		// this depends on the iteration order of BodyPart's header map.
		expected.append("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n");
		expected.append("Content-Type: application/macbinary\r\n");
		expected.append("\r\n");
		expected.append("image content\r\n");
		expected.append("----boundry1234\r\n");
		expected.append("Content-Disposition: form-data; name=\"send\"");
		expected.append("\r\n");
		// The header line's CRLF is followed by the blank line and, since part2 has no body,
		// straight away by the CRLF that precedes the closing boundary.
		expected.append("\r\n\r\n");
		expected.append("----boundry1234--\r\n");
		
		assertEquals(expected.toString(), new String(multipart.getBytes()));
	}
	
}
