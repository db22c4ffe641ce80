/*
 * Unit tests for the video post-processing service that cover its three operations: extracting a
 * poster image, converting to MP4 and hinting an MP4 file, all without running any external
 * program. Each test puts mocked SystemSupport, ProcessBuilder, Process and File objects in place
 * of file access and process launching, and a mocked ParameterService in place of stored settings,
 * then scripts the exact calls the service must make. The key check is the argument list passed to
 * getProcessBuilder. It is matched by list equality, so every token and its position matter. Each
 * test records its expectations, calls replayAll, invokes the service, asserts the result and ends
 * with verifyAll, so a call that never happens fails the test too.
 */
package pl.solrivo.restserver.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;

/**
 * ProcessBuilder is a final JDK class, so PowerMock must prepare both it and the service class
 * that calls it before the service can use a mocked builder.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({VideoPostprocessingServiceImpl.class, ProcessBuilder.class})
public class VideoPostprocessingServiceTests {
		
	// A fresh instance is built before every test, so no recorded state carries over between
	// cases.
	private VideoPostprocessingServiceImpl videoPostprocessingService;
	// Every path to the file system and to process creation goes through this mock, so the tests
	// never touch real files or start real programs.
	private SystemSupport systemSupport;
	// Only used as the first token of the expected ffmpeg command lists; the path is never
	// executed because process creation is mocked.
	private String ffmpegCmd;
	// Used twice in the hinting tests: as the path checked with getFile and as the first token of
	// the expected command.
	private String mp4BoxCmd;
	// Supplies the stored option and offset strings; returning null from it selects the service's
	// built-in defaults.
	private ParameterService parameterService;
		
	// Injects the mocks through setters so every test starts with the same wiring and the same two
	// command paths.
	@Before
	public void setUp() { 
		videoPostprocessingService = new VideoPostprocessingServiceImpl();
		// Mocks from PowerMock.createMock are registered globally, which is what lets replayAll
		// and verifyAll later cover every mock without listing them.
		systemSupport = PowerMock.createMock(SystemSupport.class);
		videoPostprocessingService.setSystemSupport(systemSupport);
		ffmpegCmd = "/urs/bin/ffmpeg";
		videoPostprocessingService.setFfmpegCmd(ffmpegCmd);
		mp4BoxCmd = "/usr/bin/mp4Box";
		videoPostprocessingService.setMp4BoxCmd(mp4BoxCmd);
		parameterService = PowerMock.createMock(ParameterService.class);
		videoPostprocessingService.setParameterService(parameterService);
	}

	// With no stored options and no offset, the MJPEG poster command must seek to 0, force the
	// mjpeg codec and grab exactly one frame at the requested size.
	@Test
	public void testConvertToPosterForMjpegVideoEncodingWithDefaultOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";
		String posterFilePath = "/opt/belrabex/events/poster.jpg";
		String resolution = "640x480";
		String videoEncoding = "MJPEG";
				
		// Expected argv, in exact order: executable, input, then options, then the output path as
		// the last token.
		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		vlcCommands.add("-ss"); vlcCommands.add("0");
		vlcCommands.add("-vcodec"); vlcCommands.add("mjpeg");
		vlcCommands.add("-vframes"); vlcCommands.add("1");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-f"); vlcCommands.add("image2");
		vlcCommands.add(posterFilePath);

		// Both parameters are read even on the default path; a null from each must fall back to
		// built-in values, with a null offset giving "-ss 0".
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OPTIONS)).andReturn(null);
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OFFSET)).andReturn(null);
		// Standard EasyMock mocks do not check call order across mocks, but each expected call
		// must occur exactly once and any unexpected call fails.
		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		// An exit code of 0 from waitFor stands for a successful run; no error stream is expected
		// here, so the poster path must not ask for one.
		EasyMock.expect(process.waitFor()).andReturn(0);
		// The method's result is the length of the poster file, read through SystemSupport.getFile
		// after the process finishes.
		File poster = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(posterFilePath)).andReturn(poster);
		EasyMock.expect(poster.length()).andReturn(1234L);
		
		// Switches every mock from recording to replay, so only from this point on do the calls
		// made by the service count against the expectations.
		PowerMock.replayAll();
		
		long response = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
		
		// The result is the value returned by poster.length(), showing that the file size is
		// passed back unchanged.
		Assert.assertEquals(1234L, response);
		
		// Fails if any recorded call, such as the parameter reads or waitFor, was never made.
		PowerMock.verifyAll();
	}
	
	// For MJPEG the custom option string is used as given: the stored offset "2" does not replace
	// the "-ss 0" inside it, while "-vframes 5" from the options replaces the default single
	// frame.
	@Test
	public void testConvertToPosterForMjpegVideoEncodingWithCustomOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";
		String posterFilePath = "/opt/belrabex/events/poster.jpg";
		String resolution = "640x480";
		String videoEncoding = "MJPEG";
				
		// Options are split on spaces into separate argv tokens, and the %RESOLUTION% placeholder
		// is replaced with the resolution argument, giving "-s 640x480".
		String customOptions = "-ss 0 -vcodec mjpeg -vframes 5 -s %RESOLUTION% -f image2";

		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OPTIONS)).andReturn(customOptions);
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OFFSET)).andReturn("2");

		// Expected result of the custom string: same order as the options, with %RESOLUTION%
		// resolved and "-vcodec mjpeg" kept because the encoding is MJPEG.
		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		vlcCommands.add("-ss"); vlcCommands.add("0");
		vlcCommands.add("-vcodec"); vlcCommands.add("mjpeg");
		vlcCommands.add("-vframes"); vlcCommands.add("5");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-f"); vlcCommands.add("image2");
		vlcCommands.add(posterFilePath);

		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		EasyMock.expect(process.waitFor()).andReturn(0);
		File poster = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(posterFilePath)).andReturn(poster);
		EasyMock.expect(poster.length()).andReturn(1234L);
		
		PowerMock.replayAll();
		
		long response = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
		
		Assert.assertEquals(1234L, response);
		
		PowerMock.verifyAll();
	}
	
	// For MPEG4 the default command is the MJPEG one without the "-vcodec mjpeg" pair, so ffmpeg
	// picks the image codec from the image2 output.
	@Test
	public void testConvertToPosterForMpeg4VideoEncodingWithDefaultOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";
		String posterFilePath = "/opt/belrabex/events/poster.jpg";
		String resolution = "640x480";
		String videoEncoding = "MPEG4";
		
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OPTIONS)).andReturn(null);
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OFFSET)).andReturn(null);

		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		vlcCommands.add("-ss"); vlcCommands.add("0");
		vlcCommands.add("-vframes"); vlcCommands.add("1");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-f"); vlcCommands.add("image2");
		vlcCommands.add(posterFilePath);

		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		EasyMock.expect(process.waitFor()).andReturn(0);
		File poster = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(posterFilePath)).andReturn(poster);
		EasyMock.expect(poster.length()).andReturn(1234L);
		
		PowerMock.replayAll();
		
		long response = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
		
		Assert.assertEquals(1234L, response);
		
		PowerMock.verifyAll();
	}
	
	// For MPEG4 with custom options, two changes are required: the stored offset "2" replaces the
	// seek value from the options, and the "-vcodec mjpeg" pair is left out of the argv.
	@Test
	public void testConvertToPosterForMpeg4VideoEncodingWithCustomOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";
		String posterFilePath = "/opt/belrabex/events/poster.jpg";
		String resolution = "640x480";
		String videoEncoding = "MPEG4";
				
		String customOptions = "-ss 0 -vcodec mjpeg -vframes 5 -s %RESOLUTION% -f image2";

		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OPTIONS)).andReturn(customOptions);
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OFFSET)).andReturn("2");

		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		// Shows the offset being applied: the options say "-ss 0" but the expected token is "2",
		// the stored CONV_TO_JPG_OFFSET value.
		vlcCommands.add("-ss"); vlcCommands.add("2");
		// "-vcodec mjpeg" from the options is absent between "-ss" and "-vframes", yet the
		// remaining tokens keep their order.
		vlcCommands.add("-vframes"); vlcCommands.add("5");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-f"); vlcCommands.add("image2");
		vlcCommands.add(posterFilePath);
		
		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		EasyMock.expect(process.waitFor()).andReturn(0);
		File poster = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(posterFilePath)).andReturn(poster);
		EasyMock.expect(poster.length()).andReturn(1234L);
		
		PowerMock.replayAll();
		
		long response = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
		
		Assert.assertEquals(1234L, response);
		
		PowerMock.verifyAll();
	}

	// H264 takes the same default path as MPEG4: no codec pair, seek 0, one frame.
	@Test
	public void testConvertToPosterForH264VideoEncodingWithDefaultOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";
		String posterFilePath = "/opt/belrabex/events/poster.jpg";
		String resolution = "640x480";
		String videoEncoding = "H264";
				
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OPTIONS)).andReturn(null);
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OFFSET)).andReturn(null);

		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		vlcCommands.add("-ss"); vlcCommands.add("0");
		vlcCommands.add("-vframes"); vlcCommands.add("1");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-f"); vlcCommands.add("image2");
		vlcCommands.add(posterFilePath);
		
		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		EasyMock.expect(process.waitFor()).andReturn(0);
		File poster = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(posterFilePath)).andReturn(poster);
		EasyMock.expect(poster.length()).andReturn(1234L);
		
		PowerMock.replayAll();
		
		long response = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
		
		Assert.assertEquals(1234L, response);
		
		PowerMock.verifyAll();	}
	
	// H264 with custom options must give the same argv as MPEG4: offset applied as "-ss 2" and the
	// mjpeg codec pair dropped, so only MJPEG keeps the options untouched.
	@Test
	public void testConvertToPosterForH264VideoEncodingWithCustomOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";
		String posterFilePath = "/opt/belrabex/events/poster.jpg";
		String resolution = "640x480";
		String videoEncoding = "H264";
				
		String customOptions = "-ss 0 -vcodec mjpeg -vframes 5 -s %RESOLUTION% -f image2";

		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OPTIONS)).andReturn(customOptions);
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_JPG_OFFSET)).andReturn("2");

		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		vlcCommands.add("-ss"); vlcCommands.add("2");
		vlcCommands.add("-vframes"); vlcCommands.add("5");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-f"); vlcCommands.add("image2");
		vlcCommands.add(posterFilePath);
		
		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		EasyMock.expect(process.waitFor()).andReturn(0);
		File poster = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(posterFilePath)).andReturn(poster);
		EasyMock.expect(poster.length()).andReturn(1234L);
		
		PowerMock.replayAll();
		
		long response = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
		
		Assert.assertEquals(1234L, response);
		
		PowerMock.verifyAll();
	}

	// MP4 conversion reads only CONV_TO_MP4_OPTIONS, writes to a temporary file and renames it
	// over the target; the default argument set carries libx264 video settings and no audio
	// options.
	@Test
	public void testConvertToMp4WithDefaultOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.flv";
		String videooutFilePath = "/opt/belrabex/events/video.mp4";
		String resolution = "640x480";
				
		// A null value here must select the built-in option list shown below.
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_MP4_OPTIONS)).andReturn(null);

		// In the expected default argv, "-s" takes the resolution argument and everything else is
		// fixed.
		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		vlcCommands.add("-vsync"); vlcCommands.add("2");
		vlcCommands.add("-ss"); vlcCommands.add("0");
		vlcCommands.add("-vcodec"); vlcCommands.add("libx264");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-flags"); vlcCommands.add("+loop");
		vlcCommands.add("-cmp"); vlcCommands.add("+chroma");
		vlcCommands.add("-deblockalpha"); vlcCommands.add("0");
		vlcCommands.add("-deblockbeta"); vlcCommands.add("0");
		vlcCommands.add("-crf"); vlcCommands.add("24");
		vlcCommands.add("-bt"); vlcCommands.add("256k");
		vlcCommands.add("-refs"); vlcCommands.add("1");
		vlcCommands.add("-coder"); vlcCommands.add("0");
		vlcCommands.add("-me_range"); vlcCommands.add("16");
		vlcCommands.add("-subq"); vlcCommands.add("5");
		vlcCommands.add("-partitions"); vlcCommands.add("+parti4x4+parti8x8+partp8x8");
		vlcCommands.add("-g"); vlcCommands.add("250");
		vlcCommands.add("-keyint_min"); vlcCommands.add("25");
		vlcCommands.add("-level"); vlcCommands.add("30");
		vlcCommands.add("-qmin"); vlcCommands.add("10");
		vlcCommands.add("-qmax"); vlcCommands.add("51");
		vlcCommands.add("-trellis"); vlcCommands.add("2");
		vlcCommands.add("-sc_threshold"); vlcCommands.add("40");
		vlcCommands.add("-i_qfactor"); vlcCommands.add("0.71");
		// ffmpeg writes to the target path plus ".tmp.mp4", so the final name only appears after
		// the rename below.
		vlcCommands.add(videooutFilePath + ".tmp.mp4");

		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		// The MP4 path asks for the process's error stream. This stream returns -1 at once, so it
		// is empty and any read of it ends straight away instead of blocking.
		EasyMock.expect(process.getErrorStream()).andReturn(new InputStream() {
			  @Override
			  public int read() throws IOException {
			    return -1;
			  }
			});
		EasyMock.expect(process.waitFor()).andReturn(0);
		// The rename from the temporary path to the final path must happen after waitFor returns
		// 0; it is scripted to succeed here.
		EasyMock.expect(systemSupport.renameFile(videooutFilePath + ".tmp.mp4", videooutFilePath)).andReturn(true);
		File videooutFile = PowerMock.createMock(File.class);
		// The size is read from the final path, not the temporary one, and becomes the method's
		// return value.
		EasyMock.expect(systemSupport.getFile(videooutFilePath)).andReturn(videooutFile);
		EasyMock.expect(videooutFile.length()).andReturn(1234L);
		
		PowerMock.replayAll();
		
		// The encoding argument "MJPEG" does not change the expected argv in either MP4 test,
		// since both lists hold only tokens from the options.
		long response = videoPostprocessingService.convertToMP4(videoFilePath, videooutFilePath, resolution, "MJPEG");
		
		Assert.assertEquals(1234L, response);
		
		PowerMock.verifyAll();
	}
	
	// With a stored option string, its tokens replace the defaults completely, placed between the
	// input path and the temporary output path.
	@Test
	public void testConvertToMp4WithCustomOptions() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.flv";
		String videooutFilePath = "/opt/belrabex/events/video.mp4";
		String resolution = "640x480";
		
		// This string is the default option set plus four audio pairs; after splitting on spaces
		// and resolving %RESOLUTION%, each pair appears in the same order in the argv.
		String customOptions = "-vsync 2 -ss 0 -vcodec libx264 -s %RESOLUTION% -flags +loop -cmp +chroma -deblockalpha 0 -deblockbeta 0 -crf 24 -bt 256k -refs 1 -coder 0 -me_range 16 -subq 5 -partitions +parti4x4+parti8x8+partp8x8 -g 250 -keyint_min 25 -level 30 -qmin 10 -qmax 51 -trellis 2 -sc_threshold 40 -i_qfactor 0.71 -acodec libfaac -ab 128k -ar 24000 -ac 2";
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.CONV_TO_MP4_OPTIONS)).andReturn(customOptions);

		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(ffmpegCmd);
		vlcCommands.add("-i"); vlcCommands.add(videoFilePath);
		vlcCommands.add("-vsync"); vlcCommands.add("2");
		vlcCommands.add("-ss"); vlcCommands.add("0");
		vlcCommands.add("-vcodec"); vlcCommands.add("libx264");
		vlcCommands.add("-s"); vlcCommands.add(resolution);
		vlcCommands.add("-flags"); vlcCommands.add("+loop");
		vlcCommands.add("-cmp"); vlcCommands.add("+chroma");
		vlcCommands.add("-deblockalpha"); vlcCommands.add("0");
		vlcCommands.add("-deblockbeta"); vlcCommands.add("0");
		vlcCommands.add("-crf"); vlcCommands.add("24");
		vlcCommands.add("-bt"); vlcCommands.add("256k");
		vlcCommands.add("-refs"); vlcCommands.add("1");
		vlcCommands.add("-coder"); vlcCommands.add("0");
		vlcCommands.add("-me_range"); vlcCommands.add("16");
		vlcCommands.add("-subq"); vlcCommands.add("5");
		vlcCommands.add("-partitions"); vlcCommands.add("+parti4x4+parti8x8+partp8x8");
		vlcCommands.add("-g"); vlcCommands.add("250");
		vlcCommands.add("-keyint_min"); vlcCommands.add("25");
		vlcCommands.add("-level"); vlcCommands.add("30");
		vlcCommands.add("-qmin"); vlcCommands.add("10");
		vlcCommands.add("-qmax"); vlcCommands.add("51");
		vlcCommands.add("-trellis"); vlcCommands.add("2");
		vlcCommands.add("-sc_threshold"); vlcCommands.add("40");
		vlcCommands.add("-i_qfactor"); vlcCommands.add("0.71");
		// These audio tokens come only from the custom string, which shows the stored options are
		// used in full and not merged with the defaults.
		vlcCommands.add("-acodec"); vlcCommands.add("libfaac");
		vlcCommands.add("-ab"); vlcCommands.add("128k");
		vlcCommands.add("-ar"); vlcCommands.add("24000");
		vlcCommands.add("-ac"); vlcCommands.add("2");
		vlcCommands.add(videooutFilePath + ".tmp.mp4");

		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		EasyMock.expect(process.getErrorStream()).andReturn(new InputStream() {
			  @Override
			  public int read() throws IOException {
			    return -1;
			  }
			});
		EasyMock.expect(process.waitFor()).andReturn(0);
		EasyMock.expect(systemSupport.renameFile(videooutFilePath + ".tmp.mp4", videooutFilePath)).andReturn(true);
		File videooutFile = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(videooutFilePath)).andReturn(videooutFile);
		EasyMock.expect(videooutFile.length()).andReturn(1234L);
		
		PowerMock.replayAll();
		
		long response = videoPostprocessingService.convertToMP4(videoFilePath, videooutFilePath, resolution, "MJPEG");
		
		Assert.assertEquals(1234L, response);
		
		PowerMock.verifyAll();
	}
		
	// Hinting first checks that the configured mp4Box path is executable, then runs it with
	// "-hint" and the file path, and reports success as true.
	@Test
	public void testHintVideoFile() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";

		File mp4Box = PowerMock.createMock(File.class);
		// The executable check goes through SystemSupport.getFile, which lets the tests return a
		// missing (null) file or a non-executable one.
		EasyMock.expect(systemSupport.getFile(mp4BoxCmd)).andReturn(mp4Box);
		EasyMock.expect(mp4Box.canExecute()).andReturn(true);
		
		List<String> vlcCommands = new ArrayList<>();
		// The command is just three tokens: the mp4Box path, "-hint" and the video file.
		vlcCommands.add(mp4BoxCmd);
		vlcCommands.add("-hint"); vlcCommands.add(videoFilePath);
		
		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		Process process = PowerMock.createMock(Process.class);
		EasyMock.expect(processBuilder.start()).andReturn(process);
		// waitFor returning 0 leads to true; no error stream is expected, so hinting must not read
		// one.
		EasyMock.expect(process.waitFor()).andReturn(0);
		
		PowerMock.replayAll();
		
		Assert.assertTrue(videoPostprocessingService.hintVideoFile(videoFilePath));
		
		PowerMock.verifyAll();
		
	}
	
	// An IOException from start() must be caught inside hintVideoFile and turned into false
	// instead of propagating.
	@Test
	public void testHintVideoFileFailure() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";

		File mp4Box = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(mp4BoxCmd)).andReturn(mp4Box);
		EasyMock.expect(mp4Box.canExecute()).andReturn(true);
		
		List<String> vlcCommands = new ArrayList<>();
		vlcCommands.add(mp4BoxCmd);
		vlcCommands.add("-hint"); vlcCommands.add(videoFilePath);
		
		ProcessBuilder processBuilder = PowerMock.createMock(ProcessBuilder.class);
		EasyMock.expect(systemSupport.getProcessBuilder(vlcCommands)).andReturn(processBuilder);
		// Because start() throws, no Process exists and neither waitFor nor any further call is
		// scripted; verifyAll confirms the service stops there.
		EasyMock.expect(processBuilder.start()).andThrow(new IOException());

		PowerMock.replayAll();
		
		Assert.assertFalse(videoPostprocessingService.hintVideoFile(videoFilePath));
		
		PowerMock.verifyAll();
		
	}
	
	// When canExecute is false the service must return false before building any command;
	// getProcessBuilder is not expected, so calling it would fail the test.
	@Test
	public void testHintVideoFileCanNotExecuteMp4Box() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";

		File mp4Box = PowerMock.createMock(File.class);
		EasyMock.expect(systemSupport.getFile(mp4BoxCmd)).andReturn(mp4Box);
		EasyMock.expect(mp4Box.canExecute()).andReturn(false);
		
		PowerMock.replayAll();
		
		Assert.assertFalse(videoPostprocessingService.hintVideoFile(videoFilePath));
		
		PowerMock.verifyAll();
		
	}
	
	// A null from getFile must be treated as "mp4Box not available" and return false, without
	// calling canExecute on a null reference.
	@Test
	public void testHintVideoFileMp4BoxNotExists() throws IOException, InterruptedException {
		String videoFilePath = "/opt/belrabex/events/video.mp4";

		// Only one expectation is recorded, so verifyAll also proves that no process is started
		// when the file is missing.
		EasyMock.expect(systemSupport.getFile(mp4BoxCmd)).andReturn(null);
				
		PowerMock.replayAll();
		
		Assert.assertFalse(videoPostprocessingService.hintVideoFile(videoFilePath));
		
		PowerMock.verifyAll();
		
	}
	
	
	
}
