/*
 * Exposes JSON endpoints under /gd that devices and gateway clients call to report their state,
 * plus lookups for video stream parameters and gateway status. Each report endpoint logs its
 * arguments at trace level and hands them unchanged to one injected collaborator.
 * GDServerCallbacks takes connect, disconnect and log uploads, and GatewayClientService takes UPnP
 * status. The endpoint then answers a fixed SUCCESS response unless that call throws. Spring
 * injects the three collaborators through @Required setters, so every endpoint assumes they are
 * set before the first request.
 */
package pl.solrivo.restserver.rest;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.GetRegisteredResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.Debuglog;
import pl.solrivo.restserver.service.impl.GDServerCallbacks;
import pl.solrivo.restserver.util.Utils;

/**
 * Restfull service for cluster.
 * 
 */
@Path("/gd")
@Produces("application/json")
@Service
public class ClusterHandler
{
	/**
	 * Static and shared by all instances. The reporting and registration endpoints write their
	 * entry trace here, while the two lookup endpoints at the end do not log.
	 */
	private static Logger						log					= Logger.getLogger(ClusterHandler.class);

	/**
	 * Receives the connect, disconnect and log-upload reports.
	 */
	private GDServerCallbacks					gdServerCallbacks;
	/**
	 * Handles both forms of UPnP status, the registration lookup and the gateway status lookup.
	 */
	private GatewayClientService				gatewayClientService;
	private VideoStreamService					videoStreamService;

	/**
	 * Sets GD server callbacks.
	 */
	@Autowired
	@Required
	public void setGdServerCallbacks(GDServerCallbacks gdServerCallbacks)
	{
		this.gdServerCallbacks = gdServerCallbacks;
	}

	/**
	 * Sets gateway client service.
	 */
	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService)
	{
		this.gatewayClientService = gatewayClientService;
	}

	/**
	 * Sets video stream service.
	 */
	@Autowired
	@Required
	public void setVideoStreamService(VideoStreamService videoStreamService)
	{
		this.videoStreamService = videoStreamService;
	}

	/**
	 * Reports that device has connected.
	 * 
	 * @param mac
	 * @param publicIpAddress
	 * @param localIpAddress
	 * @param gdServerAddress
	 * @param registered
	 * @return status.
	 */
	@GET
	@Path("/{mac}/conected")
	public Response deviceConnected(@PathParam("mac") String mac,
			@QueryParam("publicIpAddress") String publicIpAddress, @QueryParam("localIpAddress") String localIpAddress,
			@QueryParam("gdServerAddress") String gdServerAddress, @QueryParam("registered") Boolean registered)
	{
		log.trace(new StringBuilder("start deviceConnected(mac=").append(mac).append(", publicIpAddress=").append(publicIpAddress)
				.append(", localIpAddress=").append(localIpAddress).append(", gdServerAddress=").append(gdServerAddress)
				.append(", registered=").append(registered).append(")").toString());

		// registered is a boxed Boolean read from the query string, so it reaches the callback as
		// null when the parameter is absent.
		gdServerCallbacks.connected(mac, publicIpAddress, localIpAddress, gdServerAddress, registered);

		return new Response(Response.Status.SUCCESS);
	}

	/**
	 * Reports that device has disconnected.
	 * 
	 * @param mac
	 * @param publicIpAddress
	 * @param reason
	 * @return status.
	 */
	@GET
	@Path("/{mac}/disconected")
	public Response deviceDisconnected(@PathParam("mac") String mac,
			@QueryParam("publicIpAddress") String publicIpAddress, @QueryParam("reason") String reason)
	{
		log.trace(new StringBuilder("start deviceDisconnected(mac=").append(mac).append(", publicIpAddress=").append(publicIpAddress)
				.append(", reason=").append(reason).append(")").toString());

		// Nothing is checked here; any query parameter left out arrives as null, and reason is
		// passed on as free text.
		gdServerCallbacks.disconnected(mac, publicIpAddress, reason);

		return new Response(Response.Status.SUCCESS);
	}

	/**
	 * Receives logs from device.
	 * 
	 * @param mac
	 * @param debuglogs
	 * @return status.
	 */
	@POST
	@Path("/{mac}/logs")
	@Consumes("application/json")
	public Response receivedLogs(@PathParam("mac") String mac, List<Debuglog> debuglogs)
	{
		// Logs only the list's size, taken through Utils.getSize, and not its entries.
		log.trace(new StringBuilder("start receivedLogs(mac=").append(mac).append(", debuglogs=").append(Utils.getSize(debuglogs))
				.append(")").toString());

		gdServerCallbacks.receivedLogs(mac, debuglogs);

		return new Response(Response.Status.SUCCESS);
	}

	/**
	 * Forward upnp status.
	 * 
	 * @param mac
	 * @param state
	 * @param upnpPort
	 * @param statusCode
	 * @param reason
	 * @param publicIp
	 * @return status.
	 */
	@GET
	@Path("/{mac}/upnpStatus")
	public Response forwardUpnpStatus(@PathParam("mac") String mac,
			@QueryParam("state") UpnpForwardingState state, @QueryParam("upnpPort") Integer upnpPort,
			@QueryParam("statusCode") Integer statusCode, @QueryParam("reason") String reason, @QueryParam("publicIp") String publicIp)
	{
		// GET form: each UPnP field arrives as its own query parameter. The JAX-RS runtime
		// converts state from its query-string text into UpnpForwardingState.
		log.trace(new StringBuilder("start forwardUpnpStatus(mac=").append(mac).append(", state=").append(state).append(", upnpPort=")
				.append(upnpPort).append(", statusCode=").append(statusCode).append(", reason=").append(reason).append(", publicIp=")
				.append(publicIp).append(")").toString());

		gatewayClientService.forwardUpnpStatus(mac, state, upnpPort, statusCode, reason, publicIp);

		return new Response(Response.Status.SUCCESS);
	}

	/**
	 * Forward upnp status.
	 * 
	 * @param mac
	 * @param status
	 * @return status.
	 */
	@POST
	@Path("/{mac}/upnpStatus")
	public Response forwardUpnpStatus(@PathParam("mac") String mac, SetUpUpnpForwardingResult status)
	{
		// POST form of the same path: the fields come in one SetUpUpnpForwardingResult body. They
		// are unpacked into the same six-argument service call as the GET form, so both forms end
		// in the same handling.
		log.trace(new StringBuilder("start forwardUpnpStatus(mac=").append(mac).append(", status=").append(status).append(")").toString());

		gatewayClientService.forwardUpnpStatus(mac, status.getState(), status.getUpnpPort(), status.getStatusCode(), status.getReason(),
				status.getPublicIp());

		return new Response(Response.Status.SUCCESS);
	}

	/**
	 * Check if gateway client is registered.
	 * 
	 * @param mac
	 * @return registration state or error code.
	 */
	@GET
	@Path("/{mac}/registered")
	public GetRegisteredResponse getRegistered(@PathParam("mac") String mac)
	{
		log.trace(new StringBuilder("start getRegistered(mac=").append(mac).append(")").toString());

		// A blank mac gets NO_MAC before the service is consulted.
		if (Utils.isBlank(mac))
		{
			return new GetRegisteredResponse(GetRegisteredResponse.ErrorCode.NO_MAC);
		}

		try
		{
			// Any exception from the lookup is caught and becomes the ERROR code, so the caller
			// still gets a response body. The exception itself is not logged.
			return new GetRegisteredResponse(this.gatewayClientService.isRegistered(mac));
		} catch (Exception ex)
		{
			return new GetRegisteredResponse(GetRegisteredResponse.ErrorCode.ERROR);
		}
	}

	/**
	 * Return video stream params.
	 * 
	 * @param lanDeviceId
	 * @return video stream params.
	 */
	@GET
	@Path("/ld/{lanDeviceId}/videostream")
	public VideoStreamParamsResponse getVideoStreamPameters(@PathParam("lanDeviceId") Integer lanDeviceId)
	{
		try
		{
			// Passes false as the service's second argument. An InvalidSessionException yields a
			// null result rather than an error body, and other exceptions propagate.
			return this.videoStreamService.getVideoStreamPameters(lanDeviceId, false);
		} catch (InvalidSessionException e)
		{
			return null;
		}
	}

	/**
	 * Returns status of gateway.
	 * 
	 * @param gatewayClientId
	 * @return status of gateway.
	 */
	@GET
	@Path("/gc/{gcId}")
	public GCStatusResponse getGatewayClientStatus(@PathParam("gcId") int gatewayClientId)
	{
		try
		{
			// The gcId path segment binds to a primitive int. As with the video stream lookup, an
			// InvalidSessionException becomes a null result and other exceptions propagate.
			return this.gatewayClientService.getGatewayClientStatus(gatewayClientId);
		} catch (InvalidSessionException e)
		{
			return null;
		}
	}

}
