/*
 * Runs external tools on recorded video files: ffmpeg extracts a one-frame poster image or
 * re-encodes to MP4, and MP4Box hints an MP4. Each method builds an argument list from a
 * configured executable path plus options read from ParameterService, or built-in defaults when
 * none are stored. It gets a ProcessBuilder from SystemSupport and waits for the child process to
 * exit. convertToMP4 returns 0 on any failure; otherwise the conversions return the output file's
 * byte length.
 */
package pl.solrivo.restserver.service.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;

@Component
public class VideoPostprocessingServiceImpl implements VideoPostprocessingService {
	private static Logger log = Logger.getLogger(VideoPostprocessingServiceImpl.class);
	private SystemSupport systemSupport;
	private String ffmpegCmd;
	private String mp4BoxCmd;
	private ParameterService parameterService;
	
	/**
	 * Marked required because every method dereferences systemSupport without a null check.
	 */
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	/**
	 * The text after the colon is the path Spring injects when the lanDevice.ffmpegCmd property is
	 * not defined; setMp4BoxCmd works the same way.
	 */
	@Value("${lanDevice.ffmpegCmd:/usr/local/bin/ffmpeg}")
	public void setFfmpegCmd(String ffmpegCmd) {
		this.ffmpegCmd = ffmpegCmd;
	}

	@Value("${lanDevice.mp4BoxCmd:/usr/local/bin/MP4Box}")
	public void setMp4BoxCmd(String mp4BoxCmd) {
		this.mp4BoxCmd = mp4BoxCmd;
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	/**
	 * The ffmpeg exit code and any exception are only logged, so the result is the length of
	 * whatever sits at posterFilePath afterwards; java.io.File.length gives 0 for a missing file,
	 * and a file left from an earlier run would still be measured.
	 */
	@Override
	public long convertToPoster(String videoFilePath, String posterFilePath, String resolution, String videoEncoding) {
		log.debug("start convertToPoster(videoFilePath=" + videoFilePath + ", posterFilePath="+posterFilePath+", resolution="+resolution+", videoEncoding="+videoEncoding+")");
		List<String> vlcCommands = new ArrayList<String>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i");
		vlcCommands.add(videoFilePath);
		String defaultOptions = "-ss 0 -vcodec mjpeg -vframes 1 -s %RESOLUTION% -f image2";
		String jpgOptions = parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OPTIONS);
		jpgOptions = jpgOptions != null ? jpgOptions : defaultOptions;
		jpgOptions = jpgOptions.replace("%RESOLUTION%", resolution);
		// For any encoding other than MJPEG, every occurrence of both substrings is blanked; with
		// the defaults, H264 and 320x240 this gives "-ss 0   -vframes 1 -s 320x240 -f image2".
		if (!videoEncoding.equals("MJPEG")) {
			jpgOptions = jpgOptions.replace("-vcodec", "");
			jpgOptions = jpgOptions.replace("mjpeg", "");
		}
		String offset = parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OFFSET);
		// The offset applies only to MPEG4 and H264 input, and only while the options still
		// contain the literal "-ss 0"; an offset of "5" turns it into "-ss 5".
		boolean useOffset = (videoEncoding.equals("MPEG4") || videoEncoding.equals("H264"));
		if (useOffset && offset != null && !offset.isEmpty())
			jpgOptions = jpgOptions.replace("-ss 0", "-ss " + offset);
		log.debug("convertToPoster: videoFilePath: " + videoFilePath + " options: " + jpgOptions);
		// Splitting on single spaces leaves empty tokens wherever text was blanked above; they are
		// dropped so ffmpeg gets no empty arguments.
		String[] options = jpgOptions.split(" ");
		for (Integer i = 0; i < options.length; i++)
			if (!options[i].isEmpty())
				vlcCommands.add(options[i]);
		vlcCommands.add(posterFilePath);
		ProcessBuilder pb = systemSupport.getProcessBuilder(vlcCommands);
		try  {
			Process process = pb.start();
			int ret = process.waitFor();
			log.debug("convertToPoster: ffmpeg returned: " + ret);
		} catch (Exception exception) {
			log.error("Exception during convert video file to poster: " + exception.getMessage());
			if (log.isDebugEnabled())
				exception.printStackTrace();
		}
		return systemSupport.getFile(posterFilePath).length();
	}

	/**
	 * ffmpeg writes to videooutFilePath plus ".tmp.mp4", and the file is renamed into place only
	 * after a zero exit, so this call never leaves a partial encode at videooutFilePath. Returns 0
	 * on a nonzero exit, an exception or a failed rename.
	 */
	@Override
	public long convertToMP4(String videoFilePath, String videooutFilePath, String resolution, String videoEncoding) {
		log.debug("start convertToMP4(videoFilePath=" + videoFilePath + ", videooutFilePath="+videooutFilePath+", resolution="+resolution+")");
		List<String> vlcCommands = new ArrayList<String>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i");
		vlcCommands.add(videoFilePath);
		String mp4Options;
		String[] options;
		// True only for H264 input. That branch uses CONV_TO_MP4_OPTIONS_AUDIO_ONLY and
		// substitutes no %RESOLUTION%, so any placeholder in it reaches ffmpeg unchanged.
		boolean transcodeAudio = videoEncoding.equals("H264");
		if (!transcodeAudio) {
			String defaultOptions = "-vsync 2 -ss 0 -vcodec libx264 -s %RESOLUTION% -flags +loop -cmp +chroma -deblockalpha 0 -deblockbeta 0 -crf 24 -bt 256k -refs 1 -coder 0 -me_range 16 -subq 5 -partitions +parti4x4+parti8x8+partp8x8 -g 250 -keyint_min 25 -level 30 -qmin 10 -qmax 51 -trellis 2 -sc_threshold 40 -i_qfactor 0.71";
			mp4Options = parameterService.getParameterValue(ParameterCode.CONV_TO_MP4_OPTIONS);
			mp4Options = mp4Options != null ? mp4Options : defaultOptions;
			mp4Options = mp4Options.replace("%RESOLUTION%", resolution);
		} else {
			String defaultOptions = "-vcodec libx264 -vsync 2";
			mp4Options = parameterService.getParameterValue(ParameterCode.CONV_TO_MP4_OPTIONS_AUDIO_ONLY);
			mp4Options = mp4Options != null ? mp4Options : defaultOptions;
		}
		// Unlike the poster path, no tokens are filtered here; each one, even an empty one from
		// doubled spaces, becomes an argument.
		options = mp4Options.split(" ");
		for (Integer i = 0; i < options.length; i++)
			vlcCommands.add(options[i]);
		String tempVideooutFilePath = videooutFilePath + ".tmp.mp4";
		vlcCommands.add(tempVideooutFilePath);
		ProcessBuilder pb = systemSupport.getProcessBuilder(vlcCommands);
		try  {
			Process process = pb.start();
			// ffmpeg writes its progress and diagnostics to stderr; stdout is not read.
			InputStream stdout = process.getErrorStream();
			InputStreamReader isr = new InputStreamReader(stdout);
			BufferedReader br = new BufferedReader(isr);
			// drain ffmpeg's output so the process does not block on a full pipe
			while ((br.readLine()) != null) {}
			int ret = process.waitFor();
			log.debug("convertToMP4: ffmpeg returned: " + ret);
			if (ret != 0) {
				log.warn("ffmpeg failed to convert file '"+videoFilePath+"' to MP4");
				return 0;
			}
		} catch (Exception exception) {
			log.error("Exception during convert video file to mp4: " + exception.getMessage());
			if (log.isDebugEnabled())
				exception.printStackTrace();
			// Restores the interrupt flag cleared when waitFor threw, so callers can still see the
			// interruption.
			if (exception instanceof InterruptedException)
				Thread.currentThread().interrupt();
			return 0;
		}		
		// If the rename fails, the temp file stays on disk and the call still reports 0.
		if (!systemSupport.renameFile(tempVideooutFilePath, videooutFilePath)) {
			log.warn("cannot rename temp recording file " + tempVideooutFilePath + " to " + videooutFilePath);
			return 0;
		}		
		return systemSupport.getFile(videooutFilePath).length();
	}
	
	/**
	 * Returns false only when the MP4Box path resolves to null or to a non-executable file, or
	 * when starting or waiting throws; the exit code is only logged, so a nonzero exit still
	 * returns true.
	 */
	@Override
	public boolean hintVideoFile(String videoFilePath) {
		log.debug("start hintVideoFile(videoFilePath=" + videoFilePath + ")");
		File mp4Box = systemSupport.getFile(mp4BoxCmd);
		if (mp4Box == null) {
			log.warn("mp4Box not exists.");
			return false;
		}
		if (!mp4Box.canExecute()) {
			log.warn("Cannot MP4 hint file " + videoFilePath + ", MP4Box not found!");
			return false;
		}
		List<String> vlcCommands = new ArrayList<String>();
		vlcCommands.add(mp4BoxCmd);
		vlcCommands.add("-hint");
		vlcCommands.add(videoFilePath);
		ProcessBuilder pb = systemSupport.getProcessBuilder(vlcCommands);
		try  {
			Process process = pb.start();
			int ret = process.waitFor();
			log.debug("hintVideoFile: MP4Box returned: " + ret);
		} catch (Exception exception) {
			log.error("Exception during hint video file for path: " + exception.getMessage());
			if (log.isDebugEnabled())
				exception.printStackTrace();
			return false;
		}
		return true;
	}

}
