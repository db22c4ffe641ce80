/*
 * Stores event files in an S3 bucket and serves them back: uploadFile pushes a local file and can
 * delete the local copy, the download methods redirect the client to a presigned URL, and
 * deleteFile and fileExists act on objects in the bucket. init must run after both setters because
 * it reads the credentials, endpoint and bucket name from ParameterService. The S3 client, the
 * TransferManager built on it and the bucket name are shared by every method. stop shuts the
 * TransferManager down.
 */
package pl.solrivo.restserver.service.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;

@Component
public class AwsS3Controller implements EventsFilesController {
	private static Logger log = Logger.getLogger(AwsS3Controller.class);
	
	private SystemSupport systemSupport;
	
	private ParameterService parameterService;
	
	private TransferManager tm;
	private String bucketName;
	
	private AmazonS3 s3client;

	@PostConstruct
	public void init() {
		
		@SuppressWarnings("deprecation")
		AWSCredentials credentials = new AWSCredentials() {
			@Override
			public String getAWSSecretKey() {
				return parameterService.getParameterValue(ParameterCode.AWS_SECRET_KEY);
			}
			
			@Override
			public String getAWSAccessKeyId() {
				return parameterService.getParameterValue(ParameterCode.AWS_ACCESS_KEY);
			}
		};
		s3client = new AmazonS3Client(credentials);
		String serverAddress = parameterService.getParameterValue(ParameterCode.AWS_SERVER_ADDRESS);
		String serverPort = parameterService.getParameterValue(ParameterCode.AWS_SERVER_PORT);
		// Without a configured address the client's default endpoint is kept, and a port is added
		// only when an address is also set, for example host plus 9000 gives host:9000.
		if (serverAddress != null) {
			s3client.setEndpoint(serverAddress + (serverPort != null ? ":" + serverPort : ""));
		}
		
		tm = new TransferManager(s3client);
		// The bucket name is read only once, so a later change to AWS_BUCKET_NAME takes effect
		// only after init runs again.
		bucketName = parameterService.getParameterValue(ParameterCode.AWS_BUCKET_NAME);
	}
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public ParameterService getParameterService() {
		return parameterService;
	}

	/**
	 * Files that systemSupport reports as missing are skipped silently, and the object key is the
	 * name after the last slash, so files with the same name in different folders overwrite each
	 * other in the bucket.
	 */
	@Override
	public void uploadFile(String filePath) {
		if (systemSupport.getFile(filePath).exists()) { 
			// For /data/events/a.jpg the last slash is at index 12, so the key is a.jpg; with no
			// slash, lastIndexOf gives -1, the start becomes 0 and the whole path is the key.
			String keyName = filePath.substring(filePath.lastIndexOf("/") > -1 ? filePath.lastIndexOf("/") + 1 : 0);
			Upload upload = tm.upload(bucketName, keyName, new File(filePath));
			
			try {
				// Blocks until the upload ends; on failure or interrupt the method returns early,
				// so the local file is kept.
				upload.waitForCompletion();
			} catch (AmazonClientException amazonClientException) {
				log.debug("Unable to upload file '" + filePath + "', upload was aborted.");
				if (log.isDebugEnabled()) {
					amazonClientException.printStackTrace();
				}
				return;
			} catch (InterruptedException e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				return;
			}
		
			if (shouldDeleteFile()) {
				systemSupport.deleteFile(filePath);
			}
		}
	}
	
	/**
	 * A missing parameter or exactly ON, which is case-sensitive, means delete; any other value
	 * keeps the local file.
	 */
	private boolean shouldDeleteFile() {
		String value = parameterService.getParameterValue(ParameterCode.AWS_DELETE_FILE);
		if (value == null) {
			return true;
		}
		if (value.equals("ON")) {
			return true;
		} else {
			return false;	
		}
	}
	
	/**
	 * The request and the event are not used; both download methods lead to the same redirect.
	 */
	@Override
	public void downloadImage(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws IOException {
		downloadFile(response, fileName, saveFileName);
	}

	@Override
	public void downloadVideo(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws IOException {
		downloadFile(response, fileName, saveFileName);
	}
	
	private void downloadFile(HttpServletResponse response, String fileName, String saveFileName) throws IOException {
		// Redirect to a presigned URL valid for one day
		Date expiryDate = new Date();
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, so the link expires one day after it is generated.
		expiryDate.setTime(expiryDate.getTime() + 1000L*60*60*24);
		GeneratePresignedUrlRequest rq = new GeneratePresignedUrlRequest(bucketName, fileName);
		// The Content-Disposition override makes the client save the object under saveFileName
		// instead of the key.
		ResponseHeaderOverrides responseHeaders = new ResponseHeaderOverrides()
                .withContentDisposition("attachment; filename="+saveFileName);
		rq.setResponseHeaders(responseHeaders);
		rq.setExpiration(expiryDate);
		URL link = s3client.generatePresignedUrl(rq);
		response.sendRedirect(link.toString());
	}
	
	/**
	 * Any service or client error is reported as false, with no detail kept.
	 */
	@Override
	public boolean deleteFile(String fileName) {
		try {
			s3client.deleteObject(new DeleteObjectRequest(bucketName, fileName));
			return true;
		} catch (AmazonServiceException ase) {
			return false;
		} catch (AmazonClientException ace) {
			return false;
		}
	}
	
	/**
	 * The metadata request fails for a missing key, but also for access or network errors, and all
	 * of these are reported as false.
	 */
	@Override
	public boolean fileExists(String fileName) {
		try {
			s3client.getObjectMetadata(bucketName, fileName);
			return true;
		} catch (AmazonServiceException ase) {
			return false;
		} catch (AmazonClientException ace) {
			return false;
		}
	}

	/**
	 * shutdownNow does not wait for uploads that are still running.
	 */
	@Override
	public void stop() {
		tm.shutdownNow();
	}
	
}
