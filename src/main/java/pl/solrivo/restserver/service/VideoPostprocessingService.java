/*
 * Converts a video file into a poster image or into MP4 at a given resolution and encoding, each
 * returning a long. hintVideoFile reports its outcome as a boolean.
 */
package pl.solrivo.restserver.service;

public interface VideoPostprocessingService {

	long convertToPoster(String videoFilePath, String posterFilePath, String resolution, String videoEncoding);

	long convertToMP4(String videoFilePath, String videooutFilePath, String resolution, String videoEncoding);

	boolean hintVideoFile(String videoFilePath);

}
