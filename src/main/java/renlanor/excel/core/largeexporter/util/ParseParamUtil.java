/*
 * Converts a loose map into a typed object by writing it to JSON bytes with the injected
 * ObjectMapper and reading those bytes back as the requested class. setMapper must be called
 * before getParameter.
 */
package renlanor.excel.core.largeexporter.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class ParseParamUtil {
	private ObjectMapper mapper;
	
	public void setMapper(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	public <T> T getParameter(Map<String, Object> params, Class<T> type) 
			throws JsonParseException, JsonMappingException, JsonProcessingException, IOException{
		
		// The round trip applies Jackson's normal binding to the map, including nested maps and
		// type coercion.
		return mapper.readValue(mapper.writeValueAsBytes(params),type);
	}
	
}
