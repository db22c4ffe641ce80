/*
 * Lets a request continue down the filter chain only when it arrived on the local port set as
 * cluster.restPort. Requests on any other port are logged with the remote host and answered with
 * 401 Unauthorized, so they never reach the servlet.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.filter.GenericFilterBean;

@WebFilter("/RestFilter")
public class RestFilter extends GenericFilterBean {

	private static Logger log = Logger.getLogger(RestFilter.class);

	/**
	 * Holds 0 until Spring injects the property through the setter below.
	 */
	private int clusterRestPort;

	@Value("${cluster.restPort}")
	public void setClusterRestPort(int clusterRestPort) {
		this.clusterRestPort = clusterRestPort;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request.getLocalPort() == clusterRestPort) {
			chain.doFilter(request, response);
		} else {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			log.warn("Detected unauthorized connection attempt to internal rest servlet from " + request.getRemoteHost() + ".");
			// The chain is not called in this branch, so the request stops here with only the
			// status set.
			httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}

	}

}
