/*
 * Unit tests for BodyPart's header handling, each starting from a freshly constructed part. They
 * check that a new part has no body, content type, disposition or headers, that added and supplied
 * headers read back by name, and that removal drops only the named entry. They also check that the
 * content-type and content-disposition setters each store exactly one header under their standard
 * names. The disposition cases fix how the optional name and filename parameters are formatted and
 * that a null type is rejected.
 */
package pl.solrivo.containerserver.landevice.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class BodyPartTests {

	@Test
	public void testEmptyBodyPart() {
		BodyPart part = new BodyPart();
		
		assertEquals(null, part.getBody());
		assertEquals(null, part.getContentDisposition());
		assertEquals(null, part.getContentType());
		assertTrue(part.getHeaders().isEmpty());
	}
	
	@Test
	public void testAddHeader() {
		BodyPart part = new BodyPart();
		
		String headerName = "headerName";
		String headerValue = "headerValue";
		
		assertTrue(part.getHeaders().isEmpty());
		// getHeader yields null for a name that was never added.
		assertEquals(null, part.getHeader(headerName));
		
		part.addHeader(headerName, headerValue);
		
		assertEquals(headerValue, part.getHeader(headerName));
		
		// Exactly one entry, so addHeader stores under the given name and adds nothing else.
		assertEquals(1, part.getHeaders().size());
	}
	
	@Test
	public void testRemoveHeader() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("header1", "value1");
		headers.put("header2", "value2");
		headers.put("header3", "value3");
		
		BodyPart part = new BodyPart();
		// The headers are supplied as a whole map rather than added one by one.
		part.setHeaders(headers);
		
		assertEquals(3, part.getHeaders().size());
		assertEquals("value1", part.getHeader("header1"));
		assertEquals("value2", part.getHeader("header2"));
		assertEquals("value3", part.getHeader("header3"));
		
		part.removeHeader("header2");
		
		// Removing one of three leaves two; the other two values stay intact and the removed name
		// reads null.
		assertEquals(2, part.getHeaders().size());
		assertEquals("value1", part.getHeader("header1"));
		assertEquals(null, part.getHeader("header2"));
		assertEquals("value3", part.getHeader("header3"));
	}
	
	@Test
	public void testSetAndGetContentType() {
		BodyPart part = new BodyPart();
	
		assertEquals(0, part.getHeaders().size());
		assertEquals(null, part.getContentType());
		assertEquals(null, part.getHeader("Content-Type"));
		
		part.setContentType("plain/text");
	
		// setContentType stores its value as the "Content-Type" header, so the typed getter and
		// the raw lookup agree.
		assertEquals(1, part.getHeaders().size());
		assertEquals("plain/text", part.getContentType());
		assertEquals("plain/text", part.getHeader("Content-Type"));
	}
	
	@Test
	public void testSetContentDispositionCase1() {
		BodyPart part = new BodyPart();
	
		assertEquals(0, part.getHeaders().size());
		assertEquals(null, part.getContentDisposition());
		assertEquals(null, part.getHeader("Content-Disposition"));
		
		part.setContentDisposition("form-data", "file", "image.jpg");
	
		assertEquals(1, part.getHeaders().size());
		
		// With both name and filename given, each follows the type as a quoted "; key=value"
		// parameter, name first, then filename.
		String expectedContentDisposition = "form-data; name=\"file\"; filename=\"image.jpg\"";
		assertEquals(expectedContentDisposition, part.getContentDisposition());
		assertEquals(expectedContentDisposition, part.getHeader("Content-Disposition"));
	}
	
	@Test
	public void testSetContentDispositionCase2() {
		BodyPart part = new BodyPart();
	
		assertEquals(0, part.getHeaders().size());
		assertEquals(null, part.getContentDisposition());
		assertEquals(null, part.getHeader("Content-Disposition"));
		
		part.setContentDisposition("form-data", null, null);
	
		assertEquals(1, part.getHeaders().size());
		
		// With name and filename null, the header is the bare type with no parameters.
		String expectedContentDisposition = "form-data";
		assertEquals(expectedContentDisposition, part.getContentDisposition());
		assertEquals(expectedContentDisposition, part.getHeader("Content-Disposition"));
	}
	
	@Test
	public void testSetContentDispositionCase3() {
		BodyPart part = new BodyPart();
	
		assertEquals(0, part.getHeaders().size());
		assertEquals(null, part.getContentDisposition());
		assertEquals(null, part.getHeader("Content-Disposition"));
		
		part.setContentDisposition("form-data", "file", null);
	
		assertEquals(1, part.getHeaders().size());
		
		// A null filename drops only the filename parameter; the name parameter stays.
		String expectedContentDisposition = "form-data; name=\"file\"";
		assertEquals(expectedContentDisposition, part.getContentDisposition());
		assertEquals(expectedContentDisposition, part.getHeader("Content-Disposition"));
	}
	
	/**
	 * A null disposition type must raise IllegalArgumentException; the assertions before it only
	 * confirm the starting state.
	 */
	@Test(expected=IllegalArgumentException.class)
	public void testSetContentDispositionCase4() {
		BodyPart part = new BodyPart();
	
		assertEquals(0, part.getHeaders().size());
		assertEquals(null, part.getContentDisposition());
		assertEquals(null, part.getHeader("Content-Disposition"));
		
		part.setContentDisposition(null, null, null);
	}
}
