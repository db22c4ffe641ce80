/*
 * Serves event snapshots and videos from one flat directory on the local disk, set by
 * lanDevice.snapshotsPath with ./events as default. Every operation resolves names through
 * getFile, so all files share that directory. uploadFile moves files in, deleteFile and fileExists
 * act on the same resolved path, and downloadImage and downloadVideo share downloadFile, which
 * streams the whole file or one byte range.
 */
package pl.solrivo.restserver.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.service.EventsFilesController;

/**
 * Event files (snapshots and videos) kept on the local disk, in the directory lanDevice.snapshotsPath
 * (the events storage type "local").
 */
@Component
public class LocalFilesController implements EventsFilesController {

	private static Logger log = Logger.getLogger(LocalFilesController.class);

	private static final int BUFFER_SIZE = 8192;

	private String snapshotsPath;

	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}

	/**
	 * The file is already on the local disk: it is only moved into the storage directory when it lies elsewhere.
	 */
	@Override
	public void uploadFile(String filePath) {
		log.debug("start uploadFile(filePath=" + filePath + ")");
		File file = new File(filePath);
		if (!file.exists()) {
			log.debug("File '" + filePath + "' does not exist.");
			return;
		}
		// getFile drops directory parts, so /tmp/a.jpg is stored as a.jpg under snapshotsPath.
		File stored = getFile(file.getName());
		try {
			// Canonical paths are compared so that a file already in the directory, even when
			// reached through another relative path, is not moved onto itself.
			if (!stored.getCanonicalFile().equals(file.getCanonicalFile())) {
				// The directory may not exist yet; if it cannot be made, the move below fails with
				// an IOException.
				stored.getParentFile().mkdirs();
				Files.move(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// Failures are only logged, since the method returns nothing.
			log.error("Unable to store file '" + filePath + "' in '" + snapshotsPath + "': " + e.getMessage());
		}
	}

	@Override
	public void downloadImage(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName,
			String saveFileName) throws IOException {
		log.debug("start downloadImage(fileName=" + fileName + ", saveFileName=" + saveFileName + ")");
		// The event argument is unused here; only the file name selects the file.
		downloadFile(request, response, fileName, saveFileName, "image/jpeg");
	}

	@Override
	public void downloadVideo(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName,
			String saveFileName) throws IOException {
		log.debug("start downloadVideo(fileName=" + fileName + ", saveFileName=" + saveFileName + ")");
		downloadFile(request, response, fileName, saveFileName, "video/mp4");
	}

	/**
	 * Sends the file, or the single byte range the request asks for (video players need it).
	 */
	private void downloadFile(HttpServletRequest request, HttpServletResponse response, String fileName, String saveFileName,
			String contentType) throws IOException {
		File file = getFile(fileName);
		// isFile is used, so a directory with that name also gets 404.
		if (!file.isFile()) {
			log.debug("File '" + file.getPath() + "' not found.");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		long length = file.length();
		long start = 0;
		// end is inclusive; for an empty file it is -1, which makes count 0 below.
		long end = length - 1;
		String range = request == null ? null : request.getHeader("Range");
		boolean partial = false;
		// Only one range in bytes is honoured; a header with a comma or another unit gets the
		// whole file with status 200.
		if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
			// The -1 limit keeps a trailing empty part, so "500-" splits into "500" and "", and
			// bounds[1] exists.
			String[] bounds = range.substring("bytes=".length()).trim().split("-", -1);
			try {
				// Suffix form "-N" asks for the last N bytes: with length 1000, "-200" gives start
				// 800 and end 999, and a suffix longer than the file starts at 0.
				if (bounds[0].isEmpty()) {
					start = Math.max(0, length - Long.parseLong(bounds[1]));
				} else {
					start = Long.parseLong(bounds[0]);
					if (bounds.length > 1 && !bounds[1].isEmpty()) {
						end = Math.min(end, Long.parseLong(bounds[1]));
					}
				}
				// Reached only when the parses succeed; "-" or "abc-" throws
				// NumberFormatException, and the whole file is sent.
				partial = true;
			} catch (NumberFormatException e) {
				log.debug("Ignoring malformed Range header '" + range + "'.");
			}
			// With 1000 bytes, "1200-" or "700-600" gets 416, with the total size in
			// Content-Range.
			if (partial && (start > end || start >= length)) {
				response.setHeader("Content-Range", "bytes */" + length);
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
		}
		response.setContentType(contentType);
		response.setHeader("Content-Disposition", "attachment; filename=" + saveFileName);
		response.setHeader("Accept-Ranges", "bytes");
		if (partial) {
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		// For range 800-999, count is 200; with no range it equals the length.
		long count = end - start + 1;
		response.setHeader("Content-Length", String.valueOf(count));
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = response.getOutputStream();
			long skipped = 0;
			// skip may move fewer bytes than asked, so it loops, and a result of zero or less
			// stops it instead of spinning.
			while (skipped < start) {
				long n = in.skip(start - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			byte[] buffer = new byte[BUFFER_SIZE];
			while (count > 0) {
				// Each read is capped at what is left of count, so nothing past end is sent.
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
				count -= read;
			}
			out.flush();
		} finally {
			// Only the file stream is closed here; the response stream is left to the container.
			in.close();
		}
	}

	@Override
	public boolean deleteFile(String fileName) {
		log.debug("start deleteFile(fileName=" + fileName + ")");
		File file = getFile(fileName);
		// A file that is already gone counts as deleted, so a second delete also returns true.
		return !file.exists() || file.delete();
	}

	@Override
	public boolean fileExists(String fileName) {
		return getFile(fileName).exists();
	}

	@Override
	public void stop() {
		log.debug("start stop()");
	}

	private File getFile(String fileName) {
		// getName keeps only the last path segment, so "../x.mp4" resolves to x.mp4 inside
		// snapshotsPath.
		return new File(snapshotsPath, new File(fileName).getName());
	}
}
