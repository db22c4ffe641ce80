/*
 * Looks up, at an SSO provider, the user who owns a token. The constructor only stores the token,
 * the provider and the DAO. execute reads the provider's user_info_url parameter through the DAO,
 * sends one GET carrying the URL-encoded token, and maps the JSON answer onto UserInfo with Gson.
 * When the provider answered, execute returns a UserInfo, with error set for a non-2xx status or a
 * missing id. It returns null when no provider is given, when the URL parameter is absent or
 * blank, or when the request fails with an IOException.
 */
package pl.solrivo.restserver.rest.security;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.main.SSOParameterEntity;
import pl.solrivo.restserver.db.main.SSOServiceEntity.SSOService;

/**
 * Asks an SSO provider who the owner of a check token is: GET {user_info_url}?token={token}, where user_info_url
 * is the provider's SSO parameter. The provider answers with JSON:
 * {"id": ..., "email": ..., "first_name": ..., "last_name": ..., "cpe": ...} or {"error": ...}.
 */
public class EpicentroUserInfoRequest {

	private static Logger log = Logger.getLogger(EpicentroUserInfoRequest.class);

	public static final String USER_INFO_URL_PARAMETER = "user_info_url";

	/**
	 * Used for both the connect timeout and the read timeout, so a silent provider can hold the
	 * calling thread for up to 15000 ms in each phase, 30 seconds in all.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private String token;
	private SSOService ssoService;
	private SSOParameterDAO ssoParameterDAO;

	public EpicentroUserInfoRequest(String token, SSOService ssoService, SSOParameterDAO ssoParameterDAO) {
		this.token = token;
		this.ssoService = ssoService;
		this.ssoParameterDAO = ssoParameterDAO;
	}

	/**
	 * @return the user the provider reports (its error set when the provider refused the token), or null when the
	 *         provider is not configured or could not be asked.
	 */
	public UserInfo execute() throws KeyManagementException, NoSuchAlgorithmException {
		log.debug("start execute(provider=" + (ssoService == null ? null : ssoService.getName()) + ")");
		if (ssoService == null) {
			return null;
		}
		SSOParameterEntity urlParameter = ssoParameterDAO.findSSOParameter(ssoService.getName(), USER_INFO_URL_PARAMETER);
		// A blank value counts as not configured, the same as a missing row, so the trimmed base
		// URL below is never empty.
		if (urlParameter == null || urlParameter.getValue() == null || urlParameter.getValue().trim().isEmpty()) {
			log.warn("No SSO parameter '" + USER_INFO_URL_PARAMETER + "' for provider '" + ssoService.getName() + "'.");
			return null;
		}
		String baseUrl = urlParameter.getValue().trim();
		HttpURLConnection connection = null;
		try {
			// The token goes in with & when the configured URL already has a query (a base ending
			// in "?a=1" gets "&token=..."), and with ? otherwise. The token is encoded as UTF-8,
			// so a + in it is sent as %2B.
			URL url = new URL(baseUrl + (baseUrl.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			if (connection instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null arguments select the default key managers, trust managers and random
				// source, so only the TLS protocol of the socket factory is chosen here.
				sslContext.init(null, null, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/json");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			// Statuses of 400 and above carry their body in the error stream, and getInputStream
			// would throw for them. getErrorStream can return null, which is read as an empty
			// body.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : read(in);
			log.debug("SSO provider answered " + status + ": " + body);
			UserInfo userInfo = null;
			// Gson yields null for an empty body and throws on a body that is not JSON. Both cases
			// leave userInfo null, and the status check below can still turn that into an error.
			try {
				userInfo = new Gson().fromJson(body, UserInfo.class);
			} catch (RuntimeException e) {
				log.debug("SSO answer is not the expected JSON: " + e.getMessage());
			}
			// A body of {"error":"expired"} with status 401 keeps "expired". A status of 500 with
			// a non-JSON body becomes a new UserInfo whose error is "HTTP 500".
			if (status < 200 || status >= 300) {
				if (userInfo == null) {
					userInfo = new UserInfo();
				}
				if (userInfo.error == null) {
					userInfo.error = "HTTP " + status;
				}
			}
			// A 2xx answer that names no user becomes an error as well, so whenever error is null,
			// id is set. A 2xx answer whose body parsed to nothing stays null.
			if (userInfo != null && userInfo.error == null && userInfo.id == null) {
				userInfo.error = "no user id";
			}
			return userInfo;
		} catch (IOException e) {
			log.error("Cannot ask SSO provider '" + ssoService.getName() + "' at " + baseUrl + ": " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8. The finally block
	 * closes the stream even when a read fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The user an SSO provider reports for a token.
	 */
	public static class UserInfo {
		/**
		 * execute requires this field: when id is missing and no error is set, error becomes "no
		 * user id".
		 */
		public String id;
		public String email;
		@SerializedName("first_name")
		public String firstName;
		@SerializedName("last_name")
		public String lastName;
		public String cpe;
		/**
		 * Filled from the provider's "error" field, or by execute from the HTTP status or a
		 * missing id.
		 */
		public String error;

		public UserInfo() {
		}
	}
}
