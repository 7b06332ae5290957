/*
 * Carries a large export request: header rows as lists of string maps, a service function name and
 * a parameter map. Fields are package-private, start as null and are not validated.
 */
package renlanor.excel.core.largeexporter.dto;

import java.util.List;
import java.util.Map;

public class ExportCondition {
	List<List<Map<String,String>>> headers;
	public List<List<Map<String,String>>> getHeaders() {
		return headers;
	}
	public void setHeaders(List<List<Map<String,String>>> headers) {
		this.headers = headers;
	}
	public String getServiceFn() {
		return serviceFn;
	}
	public void setServiceFn(String serviceFn) {
		this.serviceFn = serviceFn;
	}
	public Map<String, Object> getParams() {
		return params;
	}
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
	String serviceFn;
	Map<String,Object> params;
}
