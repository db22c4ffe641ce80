/*
 * Sends GET, POST, PUT and DELETE requests for a device to the communication server that holds its
 * session, and turns the JSON replies into Response subclasses. Each public method first resolves
 * a server URL: from the DeviceSessions cache, or by asking each configured gdserver address in
 * turn, or any known URL when no device id is given. It then builds the URL with a urlBuilder bean
 * looked up from the context, sends the request, and follows one ANOTHER_NODE_CONNECTED redirect.
 * A transport or parse failure becomes null internally and is mapped to a reflectively built
 * CLUSTER_NOT_CONNECTED response. Each request uses its own HttpClient, which is shut down
 * afterwards.
 */
package pl.solrivo.containerserver.connector;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.weldenor.gdserver.rest.model.Bytes;
import com.weldenor.gdserver.rest.response.GetDeviceServerUrlResponse;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.SetRegisteredResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.impl.DeviceSessions;
import pl.solrivo.restserver.util.Utils;

@Component
public class Connector implements ApplicationContextAware {

    private static Logger log = Logger.getLogger(Connector.class);

    /**
     * Set by Spring through ApplicationContextAware. It is used only to fetch the urlBuilder bean
     * each time a URL is built.
     */
    private ApplicationContext applicationContext;

    /**
     * Maps device ids to server URLs. It also serves as the pool of known URLs when a request
     * names no device.
     */
    private DeviceSessions sessions;

    /**
     * Supplies the semicolon-separated GDSERVER_ADDRESSES parameter used for discovery.
     */
    private ParameterService parameterService;

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext)
            throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Autowired
    @Required
    public void setSessions(final DeviceSessions sessions) {
        this.sessions = sessions;
    }

    @Autowired
    @Required
    public void setParameterService(final ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * With no server URL, or when the request fails, this returns a response whose status is
     * CLUSTER_NOT_CONNECTED. The redirect is followed only once: a second ANOTHER_NODE_CONNECTED
     * is returned as is. If the redirected call fails, null is returned rather than a fallback.
     */
    public Response get(final String deviceId,
            final String path,
            final Map<String, String> params,
            final Class<? extends Response> responseClass) {
        log.trace("start get(deviceId=" + deviceId + ", path=" + path + ", params="
                + params + ", responseClass=" + responseClass + ")");
        final String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.warn("Not found serverUrl for deivceId=" + deviceId + ")");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        // A builder is fetched from the context for each URL rather than kept in a field. Params
        // given here are added by the builder on top of any query already in path.
        String url = getUrlBuilder().setUrl(serverUrl).setPath(path).setParams(params)
                .build();
        Response response = get(url, responseClass);
        if (response == null) {
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        // The reply names the node that holds the device. Only this one request goes there; the
        // sessions cache is not updated.
        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting GET command");
            url = getUrlBuilder().setUrl(response.getServerUrl()).setPath(path)
                    .setParams(params).build();
            response = get(url, responseClass);
        }
        return response;
    }

    /**
     * Null deviceId means any server will do. On a cache miss the URL is discovered and stored
     * only if found, so a failed lookup is retried on the next call.
     */
    private String getServerUrl(final String deviceId) {
        log.trace("start getServerUrl(deviceId=" + deviceId + ")");
        String serverUrl = null;
        if (deviceId == null) {
            log.debug("Unspecified deviceId. Searching for any CommServer url...");
            return searchForServerUrl();
        }
        serverUrl = sessions.get(deviceId);
        if (serverUrl == null) {
            log.trace("Not found serverUrl for device " + deviceId
                    + ". Discovering...");
            serverUrl = discoveryServerUrl(deviceId);
            log.trace("Discoverded serverUrl=" + serverUrl);
            if (serverUrl != null) {
                sessions.add(deviceId, serverUrl);
            }
        }
        return serverUrl;
    }

    /**
     * Prefers a URL already held in sessions; which one depends on the set's iteration order. With
     * none held, it falls back to the first configured gdserver address. It returns null when both
     * are empty.
     */
    private String searchForServerUrl() {
        final Set<String> urls = sessions.getUrls();

        if (urls.isEmpty()) {
            final List<String> gdServerUrls = getGdServerUrls();
            if (!gdServerUrls.isEmpty()) {
                return gdServerUrls.get(0);
            } else {
                log.warn("Not found any url to CommServer");
                return null;
            }
        } else {
            return urls.iterator().next();
        }
    }

    /**
     * A non-200 status is only logged, and the body is still parsed, so a JSON error body yields a
     * Response whose status the caller checks. A missing entity, an I/O error or a JSON parse
     * error all give null.
     */
    private Response get(final String url, final Class<? extends Response> responseClass) {
        log.trace("start get(url=" + url + ", responseClass=" + responseClass + ")");
        String response = null;
        final HttpClient httpClient = new DefaultHttpClient();
        try {
            final HttpGet httpGet = new HttpGet(url);
            final HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                log.debug("Received "
                        + httpResponse.getStatusLine().getStatusCode()
                        + " "
                        + httpResponse.getStatusLine().getReasonPhrase() + " for GET "
                        + url);
            }
            if (httpResponse.getEntity() == null) {
                log.warn("Missing response entity for executed GET command with url="
                        + url);
                return null;
            }
            response = EntityUtils.toString(httpResponse.getEntity());
            log.trace("Response: " + response);
            return deserialize(response, responseClass);
        }
        catch (final Exception ex) {
            log.error("Failed to execute GET command with url=" + url
                    + ". Got response: " + response + ". Cause: " + ex.getMessage());
            return null;
        }
        finally {
            // Runs on every path, including the early null return, and releases the per-call
            // client's connections.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Builds a new Gson on each call with two adapters. Dates are read from strings in "yyyy-MM-dd
     * HH:mm:ss" form, and Bytes from Base64 text; for example "AQI=" becomes the two bytes 1 and
     * 2. Fields absent from the JSON keep their Java defaults.
     */
    private Response deserialize(final String json,
            final Class<? extends Response> responseClass) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

            @Override
            public Date deserialize(final JsonElement json,
                    final Type type,
                    final JsonDeserializationContext context)
                    throws JsonParseException {
                return Utils.parseDate(json.getAsString(), "yyyy-MM-dd HH:mm:ss");
            }
        });

        gsonBuilder.registerTypeAdapter(Bytes.class, new JsonDeserializer<Bytes>() {

            @Override
            public Bytes deserialize(final JsonElement json,
                    final Type type,
                    final JsonDeserializationContext context)
                    throws JsonParseException {
                final Bytes bytes = new Bytes(Base64.decodeBase64(json.getAsString()));
                return bytes;
            }
        });
        final Gson gson = gsonBuilder.create();
        return gson.fromJson(json, responseClass);
    }

    /**
     * Looks up the bean named "urlBuilder" and casts it. A missing bean or one of another type
     * throws here rather than returning null.
     */
    private UrlBuilder getUrlBuilder() {
        return (UrlBuilder) applicationContext.getBean("urlBuilder");
    }

    /**
     * Asks each configured gdserver in the configured order, and the first non-null URL wins. An
     * empty configuration yields null.
     */
    private String discoveryServerUrl(final String deviceId) {
        log.trace("start discoveryServerUrl(deviceId=" + deviceId + ")");
        final List<String> gdServerUrls = getGdServerUrls();
        for (final String gdServerUrl : gdServerUrls) {
            final String url = discoveryServerUrl(gdServerUrl, deviceId);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    private String discoveryServerUrl(final String gdServerUrl, final String deviceId) {
        log.trace("start discoveryServerUrl(gdServerUrl=" + gdServerUrl + ", deviceId="
                + deviceId + ")");
        // The gdserver address is prefixed as it stands, followed by "/rest/device/", the encoded
        // id and "/serverUrl".
        final String url = gdServerUrl + "/rest/device/" + encode(deviceId) + "/serverUrl";
        final Response baseResponse = get(url, GetDeviceServerUrlResponse.class);
        if (baseResponse == null) {
            return null;
        }
        final GetDeviceServerUrlResponse response = (GetDeviceServerUrlResponse) baseResponse;
        // A non-success status maps to null, so the caller moves on to the next gdserver.
        return response.getStatus() == Response.Status.SUCCESS ? response.getServerUrl() : null;
    }

    /**
     * Splits the parameter on ';' and trims each part; for example "a ; b" gives ["a", "b"]. A
     * missing parameter gives an immutable empty list, and otherwise a new ArrayList is returned.
     */
    private List<String> getGdServerUrls() {
        final List<String> urls = new ArrayList<String>();
        final String joinedUrls = parameterService
                .getParameterValue(ParameterService.ParameterCode.GDSERVER_ADDRESSES);
        if (joinedUrls == null) {
            return Collections.emptyList();
        }
        final String[] splitedUrls = joinedUrls.split(";");
        for (int i = 0; i < splitedUrls.length; i++) {
            urls.add(splitedUrls[i].trim());
        }
        return urls;
    }

    /**
     * Same flow as get, but sends the entity as the POST body, including on the redirect.
     */
    public Response post(final String deviceId,
            final String path,
            final Map<String, String> params,
            final HttpEntity entity,
            final Class<? extends Response> responseClass) {
        final String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.warn("Not found serverUrl for deivceId=" + deviceId + ")");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        String url = getUrlBuilder().setUrl(serverUrl).setPath(path).setParams(params)
                .build();
        Response response = post(url, params, entity, responseClass);
        if (response == null) {
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting GET command");
            url = getUrlBuilder().setUrl(response.getServerUrl()).setPath(path)
                    .setParams(params).build();
            response = post(url, params, entity, responseClass);
        }
        return response;
    }

    /**
     * Needs a public constructor of clazz that takes a single Response.Status. If none exists or
     * construction fails, the stack trace is printed and null is returned, and the public methods
     * pass that null on to their callers.
     */
    @SuppressWarnings("unchecked")
    private <T extends Response> T createResponse(final Class<T> clazz,
            final Response.Status status) {
        log.trace("start createResponse(clazz=" + clazz + ", status=" + status + ")");
        try {
            final Constructor<T> ctor = clazz
                    .getConstructor(new Class<?>[] { Response.Status.class });
            return ctor.newInstance(new Object[] { status });
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The entity may be null, in which case no body is set. Status logging, null results and
     * client shutdown work as in the GET variant.
     */
    private Response post(final String url,
            final Map<String, String> params,
            final HttpEntity entity,
            final Class<? extends Response> responseClass) {
        String response = null;
        final HttpClient httpClient = new DefaultHttpClient();
        try {
            final HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            final HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                log.debug("Received "
                        + httpResponse.getStatusLine().getStatusCode()
                        + " "
                        + httpResponse.getStatusLine().getReasonPhrase()
                        + " for POST "
                        + url);
            }
            if (httpResponse.getEntity() == null) {
                log.warn("Missing response entity for executed POST command with url="
                        + url);
                return null;
            }
            response = EntityUtils.toString(httpResponse.getEntity());
            return deserialize(response, responseClass);
        }
        catch (final Exception ex) {
            log.error("Failed to execute POST command with url=" + url
                    + ". Got response: " + response + ". Cause: " + ex.getMessage());
            return null;
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Same flow as get and post, using PUT with the given entity, and following one redirect.
     */
    public Response put(final String deviceId,
            final String path,
            final Map<String, String> params,
            final HttpEntity entity,
            final Class<? extends Response> responseClass) {
        final String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.warn("Not found serverUrl for deivceId=" + deviceId + ")");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        String url = getUrlBuilder().setUrl(serverUrl).setPath(path).setParams(params)
                .build();
        Response response = put(url, params, entity, responseClass);
        if (response == null) {
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting GET command");
            url = getUrlBuilder().setUrl(response.getServerUrl()).setPath(path)
                    .setParams(params).build();
            response = put(url, params, entity, responseClass);
        }
        return response;
    }

    /**
     * Same handling as the POST variant, with an HttpPut request.
     */
    private Response put(final String url,
            final Map<String, String> params,
            final HttpEntity entity,
            final Class<? extends Response> responseClass) {
        String response = null;
        final HttpClient httpClient = new DefaultHttpClient();
        try {
            final HttpPut httpPost = new HttpPut(url);
            httpPost.setEntity(entity);
            final HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                log.debug("Received "
                        + httpResponse.getStatusLine().getStatusCode()
                        + " "
                        + httpResponse.getStatusLine().getReasonPhrase()
                        + " for PUT "
                        + url);
            }
            if (httpResponse.getEntity() == null) {
                log.warn("Missing response entity for executed PUT command with url="
                        + url);
                return null;
            }
            response = EntityUtils.toString(httpResponse.getEntity());
            return deserialize(response, responseClass);
        }
        catch (final Exception ex) {
            log.error("Failed to execute POST command with url=" + url
                    + ". Got response: " + response + ". Cause: " + ex.getMessage());
            return null;
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends a PUT with no body and no extra params. The result is a SetRegisteredResponse, or null
     * when the fallback could not be built.
     */
    public SetRegisteredResponse setRegistered(final String deviceId,
            final boolean registered) {
        log.trace("start setRegistered(deviceId=" + deviceId + ", registered="
                + registered + ")");
        final String path = getSetRegisteredPath(deviceId, registered);
        return (SetRegisteredResponse) put(deviceId, path, null, null,
                SetRegisteredResponse.class);
    }

    /**
     * Example: deviceId "X1" with true gives "/rest/device/X1/registered?registered=true".
     */
    private String getSetRegisteredPath(final String deviceId, final boolean registered) {
        return "/rest/device/" + encode(deviceId) + "/registered?registered=" + registered;
    }

    /**
     * Same encoding as the service classes. A null becomes "null", '+' from spaces becomes "%20",
     * and the UTF-8 catch does not run in practice.
     */
    private static String encode(final String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        }
        catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same flow as get, using DELETE: it resolves the server, falls back to CLUSTER_NOT_CONNECTED
     * on failure, and follows one redirect.
     */
    public Response delete(final String deviceId,
            final String path,
            final Map<String, String> params,
            final Class<? extends Response> responseClass) {
        log.trace("start delete(deviceId=" + deviceId + ", path=" + path + ", params="
                + params + ", responseClass=" + responseClass + ")");
        final String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.warn("Not found serverUrl for deivceId=" + deviceId + ")");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        String url = getUrlBuilder().setUrl(serverUrl).setPath(path).setParams(params)
                .build();
        Response response = delete(url, responseClass);
        if (response == null) {
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }
        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting GET command");
            url = getUrlBuilder().setUrl(response.getServerUrl()).setPath(path)
                    .setParams(params).build();
            response = delete(url, responseClass);
        }
        return response;
    }

    /**
     * Sends no body. A non-200 status is only logged, and a missing entity, an I/O error or a
     * parse error give null.
     */
    private Response delete(final String url,
            final Class<? extends Response> responseClass) {
        log.trace("start delete(url=" + url + ", responseClass=" + responseClass + ")");
        String response = null;
        final HttpClient httpClient = new DefaultHttpClient();
        try {
            final HttpDelete httpDelete = new HttpDelete(url);
            final HttpResponse httpResponse = httpClient.execute(httpDelete);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                log.debug("Received "
                        + httpResponse.getStatusLine().getStatusCode()
                        + " "
                        + httpResponse.getStatusLine().getReasonPhrase()
                        + " for DELETE "
                        + url);
            }
            if (httpResponse.getEntity() == null) {
                log.warn("Missing response entity for executed GET command with url="
                        + url);
                return null;
            }
            response = EntityUtils.toString(httpResponse.getEntity());
            log.trace("Response: " + response);
            return deserialize(response, responseClass);
        }
        catch (final Exception ex) {
            log.error("Failed to execute DELETE command with url=" + url
                    + ". Got response: " + response + ". Cause: " + ex.getMessage());
            return null;
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

}
