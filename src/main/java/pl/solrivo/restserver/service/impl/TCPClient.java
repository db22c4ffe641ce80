/*
 * Drives a remote video recorder over one TCP connection using colon-separated text commands.
 * start opens the connection held in the socket field, and it must succeed before startRecording
 * or stopRecording are called. Those two write a START or STOP command, then read replies until
 * one for the same MAC, camera IP and port carries a final status; stop closes the socket.
 * parseServerMessage turns each reply into a ServerMessage, and replies that fail to parse or
 * belong to another camera are logged and skipped. Failures to write or read, or reaching the end
 * of the stream, give null rather than an ERROR status.
 */
package pl.solrivo.restserver.service.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class TCPClient {
	
	private static Logger	log				= Logger.getLogger(TCPClient.class);
	
	/**
	 * Status taken from the last field of a reply; ERROR is the recorder's own answer, unlike the
	 * null the methods return on I/O failure or end of stream.
	 */
	public static enum RecordingStatus {
		ERROR, RECORDING, STOPPED
	}
	
	/**
	 * Replaced by a new Socket on each start call and null until then, so every other method needs
	 * start first.
	 */
	private Socket			socket;
	
	public TCPClient() {
	
	}
	
	/**
	 * Resolves srvAddr as a host name or literal address, then connects with no timeout, so
	 * connect blocks until the connection is made or fails. Either failure prints the stack trace
	 * and returns false; true means connected.
	 */
	public boolean start(String srvAddr, int srvPort) {
		socket = new Socket();
		
		log.debug("TCPClient::start: " + srvAddr + ":" + String.valueOf(srvPort));
		
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(srvAddr);
		}
		catch (UnknownHostException e1) {
			e1.printStackTrace();
			
			return false;
		}
		
		SocketAddress sockAddr = new InetSocketAddress(addr, srvPort);
		
		try {
			socket.connect(sockAddr);
		}
		catch (IOException e) {
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same as the full overload with supportsRtcpOverRtsp true, so no NORTCP field is sent.
	 */
	public RecordingStatus startRecording(String macGc, String cameraIP, int cameraPort, String user, String password,
			String streamUrl, String videoFile, String videoEncoding) {
		return startRecording(macGc, cameraIP, cameraPort, user, password, streamUrl, videoFile, videoEncoding, true);
	}
	
	public RecordingStatus startRecording(String macGc, String cameraIP, int cameraPort, String user, String password,
			String streamUrl, String videoFile, String videoEncoding, boolean supportsRtcpOverRtsp) {
		// Colons are stripped because ':' separates the fields; "01:00:00:00:04:05" becomes
		// "010000000405", which is also the form compared against the MAC in replies.
		String mac = macGc.replace(":", "");
		
		StringBuilder message = new StringBuilder();
		message.append("VIDEORECORDER:START");
		message.append(":" + mac);
		message.append(":" + cameraIP);
		message.append(":" + String.valueOf(cameraPort));
		message.append(":" + user);
		// passwordStart skips the leading colon, so with user "user" and password "passwd" the
		// logged text reads ":user:****:" while the socket still gets the real password; the two
		// indices must stay around exactly this append.
		int passwordStart = message.length() + 1;
		message.append(":" + password);
		int passwordEnd = message.length();
		message.append(":" + streamUrl);
		message.append(":" + videoFile);
		message.append(":" + videoEncoding);
		
		// NORTCP becomes an optional tenth field, added only when the camera lacks RTCP over RTSP.
		if (!supportsRtcpOverRtsp) {
			message.append(":" + "NORTCP");
		}
		
		// Masks a copy so that message, which is sent, keeps the real password.
		String logMessage = new StringBuilder(message).replace(passwordStart, passwordEnd, "****").toString();
		
		log.debug("TCPClient::startRecording: message = " + logMessage);
		
		RecordingStatus status = null;
		
		// send message
		try {
			// Sent with no terminator, encoded in the platform default charset.
			socket.getOutputStream().write(message.toString().getBytes());
		}
		catch (IOException e) {
			e.printStackTrace();
			
			return null;
		}
		
		BufferedInputStream stream = null;
		try {
			stream = new BufferedInputStream(socket.getInputStream());
		}
		catch (IOException e) {
			e.printStackTrace();
			
			return null;
		}
		
		// Repeats until a matching reply carries ERROR or RECORDING; a matching STOPPED is stored
		// but does not end the loop. Each pass treats one read of at most 128 bytes as one reply.
		do {
			byte[] buffer = new byte[128];
			
			try {
				// A read of zero bytes or end of stream (-1) ends the call with null.
				if (stream.read(buffer, 0, buffer.length) <= 0) {
					return null;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				
				return null;
			}
			
			// Decodes all 128 bytes, including the zero bytes left after a short read; the trim in
			// parseServerMessage removes them.
			String serverMessage = new String(buffer);
			
			log.debug("TCPClient::startRecording: serverMessage = " + serverMessage);
			
			ServerMessage parsedMessage = null;
			try {
				parsedMessage = parseServerMessage(serverMessage);
			}
			catch (ParsingException e) {
				log.error("TCPClient::startRecording: " + e.getMessage());
				
				// continue goes to the loop condition, and since status is still null or not final
				// the loop reads again.
				continue;
			}
			
			// The reply must echo the stripped MAC, the camera IP and the port of this request to
			// count.
			if (!parsedMessage.gcMac.equals(mac) || !parsedMessage.cameraIp.equals(cameraIP)
					|| parsedMessage.cameraPort.intValue() != cameraPort) {
				log.info("TCPClient::startRecording: got response, but not for my request: request = " + logMessage + " respose = "
						+ serverMessage);
			}
			else {
				status = parsedMessage.status;
			}
		}
		while (status != RecordingStatus.ERROR && status != RecordingStatus.RECORDING);
		
		return status;
	}
	
	/**
	 * Works like startRecording with a five-field STOP command, waiting for ERROR or STOPPED; the
	 * command holds no password, so it is logged unmasked.
	 */
	public RecordingStatus stopRecording(String macGc, String cameraIP, int cameraPort) {
		String mac = macGc.replace(":", "");
		
		String message = "VIDEORECORDER:STOP:" + mac + ":" + cameraIP + ":" + String.valueOf(cameraPort);
		
		RecordingStatus status = null;
		
		// send message
		try {
			socket.getOutputStream().write(message.getBytes());
		}
		catch (IOException e) {
			e.printStackTrace();
			
			return null;
		}
		
		BufferedInputStream stream = null;
		try {
			stream = new BufferedInputStream(socket.getInputStream());
		}
		catch (IOException e) {
			e.printStackTrace();
			
			return null;
		}
		
		do {
			byte[] buffer = new byte[128];
			
			try {
				if (stream.read(buffer, 0, buffer.length) <= 0) {
					return null;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				
				return null;
			}
			
			String serverMessage = new String(buffer);
			
			log.debug("TCPClient::stopRecording: serverMessage = " + serverMessage);
			
			ServerMessage parsedMessage = null;
			try {
				parsedMessage = parseServerMessage(serverMessage);
			}
			catch (ParsingException e) {
				log.error("TCPClient::stopRecording: " + e.getMessage());
				
				continue;
			}
			
			if (!parsedMessage.gcMac.equals(mac) || !parsedMessage.cameraIp.equals(cameraIP)
					|| parsedMessage.cameraPort.intValue() != cameraPort) {
				log.info("TCPClient::stopRecording: got response, but not for my request: request = " + message + " respose = "
						+ serverMessage);
			}
			else {
				status = parsedMessage.status;
			}
		}
		while (status != RecordingStatus.ERROR && status != RecordingStatus.STOPPED);
		
		return status;
	}
	
	/**
	 * Prints the stack trace if closing fails and does not rethrow.
	 */
	public void stop() {
		try {
			socket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fields of one parsed reply, filled in by parseServerMessage.
	 */
	class ServerMessage {
		String			command;
		String			gcMac;
		String			cameraIp;
		Integer			cameraPort;
		RecordingStatus	status;
	};
	
	/**
	 * Parses server message of format: VIDEORECORDER:COMMAND:GC_MAC:CAMERA_IP:CAMERA_PORT:STATUS
	 */
	private ServerMessage parseServerMessage(String message) {
		ServerMessage serverMessage = new ServerMessage();
		
		if (message == null) {
			throw new ParsingException("Invalid server message - message i null");
		}
		
		String[] splitedMessage = message.trim().split(":");
		
		if (splitedMessage.length < 6) {
			throw new ParsingException("Invalid server message format (got: " + message + ")");
		}
		
		String type = splitedMessage[0];
		if (!type.equals("VIDEORECORDER")) {
			throw new ParsingException("Invalid server type - got: " + type + " expected: VIDEORECORDER");
		}
		
		serverMessage.command = splitedMessage[1];
		if (!serverMessage.command.equals("STATUS")) {
			throw new ParsingException("Invalid command - got: " + serverMessage.command + " expected: STATUS");
		}
		
		serverMessage.gcMac = splitedMessage[2];
		serverMessage.cameraIp = splitedMessage[3];
		
		String port = null;
		try {
			port = splitedMessage[4];
			serverMessage.cameraPort = Integer.parseInt(port);
		}
		catch (NumberFormatException e) {
			throw new ParsingException("Invalid server message - port is not a number (got: " + port + ")");
		}
		
		// Only the three exact upper-case names are accepted; anything else is a parsing error,
		// which the callers log and skip.
		String status = splitedMessage[5];
		if (status.equals("ERROR")) {
			serverMessage.status = RecordingStatus.ERROR;
		}
		else if (status.equals("RECORDING")) {
			serverMessage.status = RecordingStatus.RECORDING;
		}
		else if (status.equals("STOPPED")) {
			serverMessage.status = RecordingStatus.STOPPED;
		}
		else {
			throw new ParsingException("Invalid status - unexpected value (got: " + status + ")");
		}
		
		return serverMessage;
	}
}
