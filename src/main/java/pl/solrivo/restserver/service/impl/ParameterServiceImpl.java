/*
 * Reads and writes named configuration parameters through the injected ParameterDAO, keyed by the
 * string from each ParameterCode's getCode. getParameterValue is the one read path: the boolean,
 * integer and both logged-in readers all go through it, the logged-in ones only after
 * authUtils.ensureLoggedIn returns. Writes either build a new entity or load the existing one by
 * code and change its value. A null ParameterCode yields null or false without any DAO call.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.ParameterDAO;
import pl.solrivo.restserver.db.main.ParameterEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class ParameterServiceImpl implements ParameterService {

	private static Logger log = Logger.getLogger(ParameterServiceImpl.class);

	private ParameterDAO parameterDAO;
	private AuthenticationUtils authUtils;

	@Autowired
	@Required
	public void setParameterDAO(ParameterDAO parameterDAO) {
		this.parameterDAO = parameterDAO;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Override
	public String getParameterValue(ParameterCode parameterCode) {
		log.trace("start getParameterValue(parameterCode=" + parameterCode + ")");
		
		if (parameterCode == null) {
			return null;
		}

		ParameterEntity parameter = parameterDAO.getParameter(parameterCode.getCode());
		return parameter == null ? null : parameter.getValue();
	}

	@Override
	public boolean getBoolParameterValue(ParameterCode parameterCode) {
		String value = getParameterValue(parameterCode);
		// Only "true" or "on", in any letter case, count as true; a missing parameter or any other
		// text, such as "yes" or "1", gives false.
		return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
	}

	@Override
	public Integer getIntegerParameterValue(ParameterCode parameterCode) {
		String value = getParameterValue(parameterCode);
		// A missing parameter gives null, but a stored value that is not a plain integer, for
		// example "12a", makes Integer.parseInt throw NumberFormatException.
		return value == null ? null : Integer.parseInt(value);
	}

	@Override
	public boolean addParameter(ParameterCode parameterCode, String parameterValue) {
		log.trace("start addParameter(parameterCode=" + parameterCode + ", parameterValue=" + parameterValue + ")");
		
		if (parameterCode == null) {
			return false;
		}
		
		ParameterEntity parameter = new ParameterEntity();
		parameter.setCode(parameterCode.getCode());
		parameter.setValue(parameterValue);
		ParameterEntity savedParameter = parameterDAO.createParameter(parameter);
		// Success is judged only by the DAO returning a non-null entity; nothing about the saved
		// entity is compared.
		if (savedParameter != null) return true;
		return false;
	}

	@Override
	public boolean updateParameter(ParameterCode parameterCode, String parameterValue) {
		log.trace("start updateParameter(parameterCode=" + parameterCode + ", parameterValue=" + parameterValue + ")");
		
		if (parameterCode == null) {
			return false;
		}
		
		// Update never creates a missing parameter: it warns and returns false, so addParameter
		// must have run first for that code.
		ParameterEntity parameter = parameterDAO.findParameterByParameterCode(parameterCode.getCode());
		if (parameter == null) {
			log.warn("No parameter found for code=" + parameterCode.getCode());
			return false;
		}

		parameter.setValue(parameterValue);
		ParameterEntity savedParameter = parameterDAO.update(parameter);
		if (savedParameter != null) return true;
		return false;
	}

	@Override
	public String getParameterValueWhenLoggedIn(ParameterCode code) throws InvalidSessionException {
		// The login check runs first, so when it throws InvalidSessionException the parameter is
		// never read.
		authUtils.ensureLoggedIn();
		return getParameterValue(code);
	}

	@Override
	public String getParameterValueWhenLoggedIn(String code) throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		// The string is turned into a ParameterCode with valueOf before the usual lookup by that
		// code's getCode value.
		return getParameterValue( ParameterCode.valueOf(code) );
	}
}
