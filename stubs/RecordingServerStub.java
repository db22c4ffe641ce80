/*
 * Stand-in for the video recording server that the RESTServer's TCPClient talks to
 * (pl.solrivo.restserver.service.impl.TCPClient, used by VideoRecorderServiceImpl), for development and tests only.
 * JDK only: java stubs/RecordingServerStub.java [PORT]   (PORT defaults to 8500, lanDevice.recordingServerPort)
 *
 * Protocol (plain text over TCP, no line ends; each message is one write):
 *   request  VIDEORECORDER:START:GCMAC:CAMIP:CAMPORT:USER:PASS:URL:VIDEOFILE:ENCODING[:NORTCP]
 *   answer   VIDEORECORDER:STATUS:GCMAC:CAMIP:CAMPORT:RECORDING
 *   request  VIDEORECORDER:STOP:GCMAC:CAMIP:CAMPORT
 *   answer   VIDEORECORDER:STATUS:GCMAC:CAMIP:CAMPORT:STOPPED
 * The real server records the camera's stream (reached through the gateway client GCMAC) into VIDEOFILE. This
 * stand-in does not contact any camera: at STOP it writes a test clip (ffmpeg's testsrc) as long as the recording
 * lasted (1 to 60 s) into VIDEOFILE, encoded for ENCODING (MJPEG: .flv, MPEG4: .3gp, H264: .mp4), then answers.
 * VIDEOFILE is a path of the RESTServer (lanDevice.snapshotsPath): start this stand-in in the server's working
 * directory or give the server an absolute snapshotsPath. FFMPEG overrides the ffmpeg command (default: ffmpeg).
 * It listens on 127.0.0.1 only.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecordingServerStub {

	private static final String PREFIX = "VIDEORECORDER:";
	private static final int MAX_SECONDS = 60;

	/** A recording in progress, by GCMAC:CAMIP:CAMPORT. */
	private static final class Recording {
		String videoFile;
		String encoding;
		long started;
	}

	private static final Map<String, Recording> recordings = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			log("recording server stand-in listening on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serve(socket), "recording-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	private static void serve(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			byte[] buffer = new byte[4096];
			while (true) {
				s.setSoTimeout(0);
				int n = in.read(buffer);
				if (n < 0) {
					return;
				}
				StringBuilder data = new StringBuilder(new String(buffer, 0, n, StandardCharsets.UTF_8));
				// a message may arrive in pieces: take what follows within a short while
				s.setSoTimeout(100);
				try {
					while ((n = in.read(buffer)) > 0) {
						data.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
					}
					if (n < 0) {
						handleAll(data.toString(), out);
						return;
					}
				} catch (SocketTimeoutException e) {
					// no more for now
				}
				handleAll(data.toString(), out);
			}
		} catch (IOException e) {
			log("connection closed: " + e.getMessage());
		}
	}

	private static void handleAll(String data, OutputStream out) throws IOException {
		for (String message : split(data)) {
			String answer = handle(message);
			if (answer != null) {
				log("-> " + answer);
				out.write(answer.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
	}

	/** Messages are not delimited: each starts with VIDEORECORDER:. */
	private static List<String> split(String data) {
		List<String> messages = new ArrayList<>();
		int start = data.indexOf(PREFIX);
		while (start >= 0) {
			int next = data.indexOf(PREFIX, start + PREFIX.length());
			messages.add((next < 0 ? data.substring(start) : data.substring(start, next)).trim());
			start = next;
		}
		return messages;
	}

	private static String handle(String message) {
		log("<- " + message.replaceAll("^(VIDEORECORDER:START:[^:]*:[^:]*:[^:]*:[^:]*):[^:]*", "$1:***"));
		String[] f = message.split(":", -1);
		if (f.length < 5) {
			log("ignored malformed message");
			return null;
		}
		String key = f[2] + ":" + f[3] + ":" + f[4];
		String status = PREFIX + "STATUS:" + key + ":";
		if ("START".equals(f[1])) {
			int last = f.length - 1;
			if ("NORTCP".equals(f[last])) {
				last--;
			}
			if (last < 9) {
				log("ignored START with too few fields");
				return status + "ERROR";
			}
			Recording recording = new Recording();
			recording.encoding = f[last];
			recording.videoFile = f[last - 1];
			recording.started = System.currentTimeMillis();
			recordings.put(key, recording);
			return status + "RECORDING";
		}
		if ("STOP".equals(f[1])) {
			Recording recording = recordings.remove(key);
			if (recording != null) {
				long seconds = Math.max(1, Math.min(MAX_SECONDS, (System.currentTimeMillis() - recording.started) / 1000));
				writeClip(recording, seconds);
			} else {
				log("STOP without START for " + key);
			}
			return status + "STOPPED";
		}
		log("ignored command " + f[1]);
		return null;
	}

	private static void writeClip(Recording recording, long seconds) {
		Path file = Paths.get(recording.videoFile);
		String codec;
		if ("MJPEG".equals(recording.encoding)) {
			codec = "flv";
		} else if ("MPEG4".equals(recording.encoding)) {
			codec = "mpeg4";
		} else {
			codec = "libx264";
		}
		List<String> cmd = new ArrayList<>();
		String ffmpeg = System.getenv("FFMPEG");
		cmd.add(ffmpeg != null && !ffmpeg.isEmpty() ? ffmpeg : "ffmpeg");
		for (String arg : new String[] { "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=10",
				"-t", String.valueOf(seconds), "-c:v", codec, "-pix_fmt", "yuv420p" }) {
			cmd.add(arg);
		}
		cmd.add(file.toString());
		try {
			Path dir = file.toAbsolutePath().getParent();
			if (dir != null) {
				Files.createDirectories(dir);
			}
			Process process = new ProcessBuilder(cmd).inheritIO().start();
			int ret = process.waitFor();
			log("wrote " + file + " (" + seconds + " s, " + recording.encoding + "), ffmpeg returned " + ret);
		} catch (IOException | InterruptedException e) {
			log("could not write " + file + ": " + e.getMessage());
		}
	}

	private static void log(String text) {
		System.out.println("[RecordingServerStub] " + text);
	}
}
