/*
 * Unit tests for TCPClient that run it against a mocked Socket instead of a network. PowerMock
 * replaces the new Socket() inside start with the mock, and each test records the expected
 * connect, stream requests and writes, switches to replay, runs the client and verifies that the
 * recorded calls happened. The recording tests feed a canned reply through a byte array stream and
 * check the status the client parses from it.
 */
package pl.solrivo.restserver.service.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest({TCPClient.class, Socket.class})
public class TCPClientTests {
	
	private TCPClient	tcpClient;
	private Socket		socket;
	
	@Before
	public void setUp() {
		socket = PowerMock.createMock(Socket.class);
		tcpClient = new TCPClient();
	}
	
	@Test
	public void testStart() throws IOException {
		try {
			// The no-argument Socket construction in start returns the mock instead.
			PowerMock.expectNew(Socket.class).andReturn(socket);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		String srvAddr = "localhost";
		int srvPort = 8002;
		
		InetAddress addr = InetAddress.getByName(srvAddr);
		SocketAddress sockAddr = new InetSocketAddress(addr, srvPort);
		
		// In record mode this only registers an expectation; InetSocketAddress equality lets the
		// address the client builds match it.
		socket.connect(sockAddr);
		
		// Switches every mock from recording expectations to checking the real calls.
		PowerMock.replayAll();
		
		tcpClient.start(srvAddr, srvPort);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testStartRecording() throws IOException {
		try {
			PowerMock.expectNew(Socket.class).andReturn(socket);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		String srvAddr = "localhost";
		int srvPort = 8002;
		
		InetAddress addr = InetAddress.getByName(srvAddr);
		SocketAddress sockAddr = new InetSocketAddress(addr, srvPort);
		
		socket.connect(sockAddr);
		
		String mac = "01:00:00:00:04:05";
		String ip = "192.168.21.138";
		int port = 1337;
		String user = "user";
		String passwd = "passwd";
		String url = "video.mjpg";
		String videoFile = "/videos/video.flv";
		String videoEncoding = "MJPEG";
		
		StringBuilder message = new StringBuilder();
		message.append("VIDEORECORDER:START");
		// The expected MAC has its colons removed, as startRecording sends it.
		message.append(":" + "010000000405");
		message.append(":" + ip);
		message.append(":" + String.valueOf(port));
		message.append(":" + user);
		message.append(":" + passwd);
		message.append(":" + url);
		message.append(":" + videoFile);
		message.append(":" + videoEncoding);
		
		OutputStream ostream = PowerMock.createMock(OutputStream.class);
		EasyMock.expect(socket.getOutputStream()).andReturn(ostream);
		
		// aryEq compares byte contents, since a plain array argument would match only the same
		// array object.
		ostream.write(EasyMock.aryEq(message.toString().getBytes()));
		
		// The reply echoes the request's MAC, IP and port so the client accepts it; a mismatch
		// would make the client read again, reach end of stream and return null.
		String servMsg = new StringBuilder("VIDEORECORDER:STATUS:010000000405:").append(ip).append(":").append(String.valueOf(port))
				.append(":").append("RECORDING").toString();
		
		byte[] buffer = servMsg.getBytes();
		// The reply is shorter than the client's 128-byte read buffer, so the zero padding must be
		// trimmed for parsing to succeed.
		InputStream stringStream = new ByteArrayInputStream(buffer);
		
		EasyMock.expect(socket.getInputStream()).andReturn(stringStream);
		
		PowerMock.replayAll();
		
		tcpClient.start(srvAddr, srvPort);
		TCPClient.RecordingStatus status = tcpClient.startRecording(mac, ip, port, user, passwd, url, videoFile, videoEncoding);
		
		Assert.assertEquals(status, TCPClient.RecordingStatus.RECORDING);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testStopRecording() throws IOException {
		try {
			PowerMock.expectNew(Socket.class).andReturn(socket);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		String srvAddr = "localhost";
		int srvPort = 8002;
		
		InetAddress addr = InetAddress.getByName(srvAddr);
		SocketAddress sockAddr = new InetSocketAddress(addr, srvPort);
		
		socket.connect(sockAddr);
		
		String mac = "01:00:00:00:04:05";
		String ip = "192.168.21.138";
		int port = 1337;
		
		// The STOP request carries only the stripped MAC, the IP and the port, with no trailing
		// field.
		String message = new StringBuilder("VIDEORECORDER:STOP:").append("010000000405").append(":").append(ip).append(":")
				.append(String.valueOf(port)).toString();
		
		OutputStream ostream = PowerMock.createMock(OutputStream.class);
		EasyMock.expect(socket.getOutputStream()).andReturn(ostream);
		
		ostream.write(EasyMock.aryEq(message.getBytes()));
		
		String servMsg = new StringBuilder("VIDEORECORDER:STATUS:010000000405:").append(ip).append(":").append(String.valueOf(port))
				.append(":").append("STOPPED").toString();
		
		byte[] buffer = servMsg.getBytes();
		InputStream stringStream = new ByteArrayInputStream(buffer);
		
		EasyMock.expect(socket.getInputStream()).andReturn(stringStream);
		
		PowerMock.replayAll();
		
		tcpClient.start(srvAddr, srvPort);
		TCPClient.RecordingStatus status = tcpClient.stopRecording(mac, ip, port);
		
		Assert.assertEquals(status, TCPClient.RecordingStatus.STOPPED);
		
		PowerMock.verifyAll();
	}
}
