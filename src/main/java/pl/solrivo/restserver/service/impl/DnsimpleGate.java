package pl.solrivo.restserver.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Client of the DNSimple API (v1): the A records of the gateway clients' domain names
 * under the domain dnsimple.domain, at the API base URL dnsimple.url.
 */
@Component
public class DnsimpleGate {

	private static Logger log = Logger.getLogger(DnsimpleGate.class);

	/**
	 * TTL in seconds of every created record. Resolvers may keep a record for up to a minute after
	 * it changes.
	 */
	private static final int RECORD_TTL = 60;

	private String url;
	private String token;
	private String domain;

	private final Gson gson = new Gson();

	@Value("${dnsimple.url:http://localhost:8095/v1}")
	public void setUrl(String url) {
		this.url = url;
	}

	@Value("${dnsimple.token:}")
	public void setToken(String token) {
		this.token = token;
	}

	@Value("${dnsimple.domain:gc.localdomain}")
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return the record or null when there is no such record or the request failed.
	 */
	public Record getRecord(Integer recordId) {
		log.debug("start getRecord(recordId=" + recordId + ")");
		if (recordId == null) {
			return null;
		}
		// A null id returns early above, so "/null" is never requested.
		HttpGet get = new HttpGet(recordsUrl() + "/" + recordId);
		return toRecord(execute(get));
	}

	/**
	 * Creates an A record name.domain pointing at ipAddress.
	 * 
	 * @return the created record or null when it could not be created.
	 */
	public Record createRecord(String name, String ipAddress) {
		log.debug("start createRecord(name=" + name + ", ipAddress=" + ipAddress + ")");
		JsonObject body = new JsonObject();
		// Gson skips null fields by default, so the unset id is left out and the body is
		// {"record":{"name":…,"record_type":"A","content":…,"ttl":60}}.
		body.add("record", gson.toJsonTree(new Record(name, "A", ipAddress, RECORD_TTL)));
		HttpPost post = new HttpPost(recordsUrl());
		try {
			// UTF-8 is stated explicitly so the JSON bytes do not depend on the platform charset.
			StringEntity entity = new StringEntity(gson.toJson(body), "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			log.error("Cannot build the record request: " + e.getMessage());
			return null;
		}
		return toRecord(execute(post));
	}

	/**
	 * @return true when the record was deleted, false when there is no record or the deletion failed.
	 */
	public boolean deleteRecord(Integer recordId) {
		log.debug("start deleteRecord(recordId=" + recordId + ")");
		if (recordId == null) {
			return false;
		}
		HttpDelete delete = new HttpDelete(recordsUrl() + "/" + recordId);
		// Any 2xx answer counts as deleted, including one with an empty body ("" is not null).
		return execute(delete) != null;
	}

	/**
	 * @return the full domain name of a record name.
	 */
	public String getAddress(String name) {
		// For example, "cam1" becomes "cam1.gc.localdomain" with the default domain.
		return name + "." + domain;
	}

	private String recordsUrl() {
		// Exactly one trailing slash is dropped, so "…/v1/" and "…/v1" both yield
		// "…/v1/domains/<domain>/records".
		String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		return base + "/domains/" + domain + "/records";
	}

	/**
	 * @return the response body ("" when empty) or null when the request failed or was not answered with 2xx.
	 */
	private String execute(HttpRequestBase request) {
		request.setHeader("Accept", "application/json");
		// Every request carries the token header, including GETs.
		request.setHeader("X-DNSimple-Token", token);
		// A new client is created for each request, and its connection manager is shut down in the
		// finally block so no connections outlive the call.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so that non-2xx answers are logged with the
			// server's message.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status < 200 || status >= 300) {
				log.warn("DNSimple answered " + status + " to " + request.getMethod() + " " + request.getURI() + ": " + body);
				return null;
			}
			return body;
		} catch (Exception e) {
			log.error("DNSimple request " + request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage());
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private Record toRecord(String body) {
		// An empty 2xx body, for example after a create with no content, yields null, the same as
		// a failure.
		if (body == null || body.trim().isEmpty()) {
			return null;
		}
		try {
			JsonObject json = gson.fromJson(body, JsonObject.class);
			// Accepts both the wrapped form {"record":{…}} and a bare record object.
			JsonElement record = json.has("record") ? json.get("record") : json;
			return gson.fromJson(record, Record.class);
		} catch (RuntimeException e) {
			log.error("Cannot read DNSimple record from '" + body + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * A DNS record as DNSimple describes it.
	 */
	public static class Record implements Serializable {

		private static final long serialVersionUID = 1L;

		private Integer id;
		private String name;
		/**
		 * Maps the field to DNSimple's snake_case JSON key in both directions.
		 */
		@SerializedName("record_type")
		private String recordType;
		private String content;
		private Integer ttl;

		/**
		 * Gson needs the no-argument constructor to build records from responses. The id is only
		 * ever filled from a response.
		 */
		public Record() {
		}

		public Record(String name, String recordType, String content, Integer ttl) {
			this.name = name;
			this.recordType = recordType;
			this.content = content;
			this.ttl = ttl;
		}

		public Integer getId() {
			return id;
		}

		public String getContent() {
			return content;
		}
	}
}
