/*
 * Tests for GetBrowserLanguageServlet, which writes a plain-text language tag built from the
 * Accept-Language header. When the header holds only a language, the servlet may fill in a country
 * by geolocating the client. The client address comes from the first entry of X-Forwarded-For when
 * that header is present, otherwise from getRemoteAddr. For loopback, private and link-local
 * addresses the expected answer repeats the language as the country (en becomes en-en). For a
 * public address the tests stub the HTTP client construction, both timeouts, the GET request, the
 * status line and the body, then expect the code that ends the response body as the country.
 */
package pl.solrivo.restserver.service.servlet;

import static org.easymock.EasyMock.aryEq;
import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.mockStatic;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.resetAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.servlet.GetBrowserLanguageServlet;

/**
 * The servlet and DefaultHttpClient are prepared so that expectNew can intercept constructor calls
 * made inside the servlet. IOUtils is prepared so that its static toString can be stubbed with
 * mockStatic.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ GetBrowserLanguageServlet.class, DefaultHttpClient.class,
		IOUtils.class })
public class GetBrowserLanguageServletTests {

	private GetBrowserLanguageServlet servlet;
	private HttpServletRequest request;
	private HttpServletResponse response;

	@Before
	public void setUp() {
		servlet = new GetBrowserLanguageServlet();
		request = createMock(HttpServletRequest.class);
		response = createMock(HttpServletResponse.class);
	}

	@After
	public void tearDown() {
		servlet = null;
		// resetAll clears the recorded expectations on every mock, including the static IOUtils
		// mock and the constructor interceptions, so nothing recorded in one test carries into the
		// next.
		resetAll();
	}

	@Test
	public void testLanguageInBrowserRequest() throws ServletException,
			IOException {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		// Mocks from createMock are not strict, so the order of calls is not checked:
		// setContentType may come before or after the header reads. It must still happen exactly
		// once, with text/plain.
		response.setContentType("text/plain");
		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);
		expect(request.getRemoteAddr())
				.andReturn("127.0.0.1");
		// Only a bare language is given and no country is found, so the language is duplicated: en
		// becomes en-en.
		String expectedLang = "en-en";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		// aryEq compares the byte content, because arrays otherwise compare by identity. The whole
		// answer must go out in a single write call.
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}

	@Test
	public void testLanguageAndCountryInBrowserRequest()
			throws ServletException, IOException {
		String acceptLanguageHeader = "en-us";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");
		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);
		expect(request.getRemoteAddr())
				.andReturn("127.0.0.1");
		// A header that already carries a language and a country is expected back unchanged, here
		// en-us.
		String expectedLang = "en-us";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}

	@Test
	public void testRemoteAddressInForwardedForHeader() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");

		// A public address in X-Forwarded-For triggers the lookup. getRemoteAddr has no
		// expectation here, so the forwarded header must take precedence over the socket address.
		String remoteIp = "203.0.113.34";

		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(remoteIp);

		// The query URL is the service address with the client address appended. Because expectNew
		// below is bound to this exact argument, building any other URL breaks the test.
		final String failoverUrl = "http://api.geoio.com/q.php?key=API_KEY_PLACEHOLDER&qt=geoip&d=semi&q="
				+ remoteIp;

		String serviceResponse = "Aachen;Nordrhein-westfalen;Germany;Deutsche Telekom Ag;50.7708;6.1053;DE";

		DefaultHttpClient httpClient = createMock(DefaultHttpClient.class);
		expectNew(DefaultHttpClient.class).andReturn(httpClient);
		HttpParams params = createMock(HttpParams.class);
		// getParams is expected twice, once for each timeout setting. Both the socket timeout and
		// the connection timeout must be 3000 milliseconds.
		expect(httpClient.getParams()).andReturn(params).times(2);
		expect(
				params.setParameter(
						CoreConnectionPNames.SO_TIMEOUT,
						3000))
				.andReturn(params);
		expect(
				params.setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						3000))
				.andReturn(params);

		HttpGet httpGet = createMock(HttpGet.class);
		expectNew(HttpGet.class, failoverUrl).andReturn(httpGet);
		HttpResponse httpResponse = createMock(HttpResponse.class);
		// The GET built from the lookup URL must be the one passed to execute on the stubbed
		// client.
		expect(httpClient.execute(httpGet)).andReturn(httpResponse);
		StatusLine statusLine = createMock(StatusLine.class);
		expect(httpResponse.getStatusLine()).andReturn(statusLine);
		// The test stubs a 200 status, after which the servlet reads the entity stream as UTF-8
		// through the statically mocked IOUtils.
		expect(statusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
		HttpEntity httpEntity = createMock(HttpEntity.class);
		expect(httpResponse.getEntity()).andReturn(httpEntity);
		InputStream httpContent = createMock(InputStream.class);
		expect(httpEntity.getContent()).andReturn(httpContent);
		mockStatic(IOUtils.class);
		expect(IOUtils.toString(httpContent, "UTF-8")).andReturn(
				serviceResponse);
		// The country code that ends the semicolon-separated response supplies the missing
		// country: en plus DE gives en-DE.
		String expectedLang = "en-DE";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
	
	@Test
	public void testPrivateAddressInForwardedForHeader() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");

		String remoteIp = "192.168.21.119";

		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(remoteIp);
		String expectedLang = "en-en";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
	
	@Test
	public void testRemoteAddressInForwardedForHeaderMultipleProxies() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");

		String remoteIp = "203.0.113.34";

		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(remoteIp + ", 203.0.113.81, 203.0.113.92");

		final String failoverUrl = "http://api.geoio.com/q.php?key=API_KEY_PLACEHOLDER&qt=geoip&d=semi&q="
				+ remoteIp;

		String serviceResponse = "Aachen;Nordrhein-westfalen;Germany;Deutsche Telekom Ag;50.7708;6.1053;DE";

		DefaultHttpClient httpClient = createMock(DefaultHttpClient.class);
		expectNew(DefaultHttpClient.class).andReturn(httpClient);
		HttpParams params = createMock(HttpParams.class);
		// The same client, timeout, request and response stubbing as the single-address case
		// applies here. The only difference is how the address was taken from the header.
		expect(httpClient.getParams()).andReturn(params).times(2);
		expect(
				params.setParameter(
						CoreConnectionPNames.SO_TIMEOUT,
						3000))
				.andReturn(params);
		expect(
				params.setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						3000))
				.andReturn(params);

		HttpGet httpGet = createMock(HttpGet.class);
		expectNew(HttpGet.class, failoverUrl).andReturn(httpGet);
		HttpResponse httpResponse = createMock(HttpResponse.class);
		expect(httpClient.execute(httpGet)).andReturn(httpResponse);
		StatusLine statusLine = createMock(StatusLine.class);
		expect(httpResponse.getStatusLine()).andReturn(statusLine);
		expect(statusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
		HttpEntity httpEntity = createMock(HttpEntity.class);
		expect(httpResponse.getEntity()).andReturn(httpEntity);
		InputStream httpContent = createMock(InputStream.class);
		expect(httpEntity.getContent()).andReturn(httpContent);
		mockStatic(IOUtils.class);
		expect(IOUtils.toString(httpContent, "UTF-8")).andReturn(
				serviceResponse);
		String expectedLang = "en-DE";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}

	@Test
	public void testLoopbackAddressAsRemoteAddress() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");
		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);
		expect(request.getRemoteAddr())
				.andReturn("127.0.0.1");
		// andStubThrow makes any construction of DefaultHttpClient throw, so an attempt to look up
		// a loopback address cannot reach the network.
		expectNew(DefaultHttpClient.class).andStubThrow(
				new RuntimeException("It should not be called"));
		String expectedLang = "en-en";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
	
	@Test
	public void testCClassPrivateAddressAsRemoteAddress() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");
		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);
		expect(request.getRemoteAddr())
				.andReturn("192.168.21.129");
		expectNew(DefaultHttpClient.class).andStubThrow(
				new RuntimeException("It should not be called"));
		String expectedLang = "en-en";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
	
	@Test
	public void testBClassPrivateAddressAsRemoteAddress() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");
		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);
		expect(request.getRemoteAddr())
				.andReturn("172.21.10.129");
		expectNew(DefaultHttpClient.class).andStubThrow(
				new RuntimeException("It should not be called"));
		String expectedLang = "en-en";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
	
	@Test
	public void testAClassPrivateAddressAsRemoteAddress() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");
		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);
		expect(request.getRemoteAddr())
				.andReturn("10.10.21.129");
		expectNew(DefaultHttpClient.class).andStubThrow(
				new RuntimeException("It should not be called"));
		String expectedLang = "en-en";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
	
	@Test
	public void testLinkLocalAddressAsRemoteAddress() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");
		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);
		expect(request.getRemoteAddr())
				.andReturn("169.254.1.1");
		expectNew(DefaultHttpClient.class).andStubThrow(
				new RuntimeException("It should not be called"));
		String expectedLang = "en-en";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
	
	@Test
	public void testPublicAddressAsRemoteAddress() throws Exception {
		String acceptLanguageHeader = "en";
		expect(
				request.getHeader("Accept-Language"))
				.andReturn(acceptLanguageHeader);
		response.setContentType("text/plain");

		String remoteIp = "203.0.113.34";

		expect(
				request.getHeader("X-Forwarded-For"))
				.andReturn(null);

		// With no forwarded header, a public socket address takes the same lookup path as a
		// forwarded one and must also yield en-DE.
		expect(request.getRemoteAddr()).andReturn(remoteIp);

		final String failoverUrl = "http://api.geoio.com/q.php?key=API_KEY_PLACEHOLDER&qt=geoip&d=semi&q="
				+ remoteIp;

		String serviceResponse = "Aachen;Nordrhein-westfalen;Germany;Deutsche Telekom Ag;50.7708;6.1053;DE";
		DefaultHttpClient httpClient = createMock(DefaultHttpClient.class);
		expectNew(DefaultHttpClient.class).andReturn(httpClient);

		HttpParams params = createMock(HttpParams.class);
		expect(httpClient.getParams()).andReturn(params).times(2);
		expect(
				params.setParameter(
						CoreConnectionPNames.SO_TIMEOUT,
						3000))
				.andReturn(params);
		expect(
				params.setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						3000))
				.andReturn(params);
		HttpGet httpGet = createMock(HttpGet.class);
		expectNew(HttpGet.class, failoverUrl).andReturn(httpGet);
		HttpResponse httpResponse = createMock(HttpResponse.class);
		expect(httpClient.execute(httpGet)).andReturn(httpResponse);
		StatusLine statusLine = createMock(StatusLine.class);
		expect(httpResponse.getStatusLine()).andReturn(statusLine);
		expect(statusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
		HttpEntity httpEntity = createMock(HttpEntity.class);
		expect(httpResponse.getEntity()).andReturn(httpEntity);
		InputStream httpContent = createMock(InputStream.class);
		expect(httpEntity.getContent()).andReturn(httpContent);
		mockStatic(IOUtils.class);
		expect(IOUtils.toString(httpContent, "UTF-8")).andReturn(
				serviceResponse);
		String expectedLang = "en-DE";
		ServletOutputStream outputStream = createMock(ServletOutputStream.class);
		expect(response.getOutputStream()).andReturn(outputStream);
		outputStream.write(aryEq(expectedLang.getBytes()));
		replayAll();
		servlet.handleRequest(request, response);
		verifyAll();
	}
}
