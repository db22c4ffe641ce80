/*
 * Parses a JSON array into a list of Debuglog objects through one shared Jackson ObjectMapper; the
 * anonymous TypeReference keeps the element type, so Jackson builds Debuglog instances rather than
 * maps.
 */
package pl.solrivo.restserver.service.impl;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.stereotype.Component;

/**
 * Maps the JSON array of log lines a gateway client posts to Debuglog objects.
 */
@Component
public class JsonDebuglogMapper {

	private static Logger log = Logger.getLogger(JsonDebuglogMapper.class);

	private final ObjectMapper mapper = new ObjectMapper();

	public List<Debuglog> map(String json) throws JsonParseException, JsonMappingException, IOException {
		log.debug("start map(json=" + json + ")");
		// Malformed JSON ends in JsonParseException, and JSON that does not fit Debuglog ends in
		// JsonMappingException.
		return mapper.readValue(json, new TypeReference<List<Debuglog>>() {
		});
	}
}
