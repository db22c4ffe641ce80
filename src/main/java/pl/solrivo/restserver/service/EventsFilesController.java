package pl.solrivo.restserver.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.solrivo.restserver.db.main.EventEntity;

/**
 * Downloads stream into the given servlet response and may throw IOException once writing has
 * begun. stop() ends whatever the implementation runs.
 */
public interface EventsFilesController {

	void uploadFile(String filePath);

	void downloadImage(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName)
			throws IOException;

	void downloadVideo(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName)
			throws IOException;

	/**
	 * Both lookups take a bare file name, not an event.
	 */
	boolean deleteFile(String fileName);

	boolean fileExists(String fileName);

	void stop();

}
