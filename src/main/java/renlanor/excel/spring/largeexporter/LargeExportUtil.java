/*
 * Runs a large Excel export over a servlet request. The JSON in the "jsonData" parameter is bound
 * to an ExportCondition, and its serviceFn is checked against an allow-list. The code then
 * resolves the Spring bean and its one-Map-argument method. A LargeExportResultHandler writing to
 * the response stream is built from this object's settings and registered through its static
 * setter, and then that method is invoked. The setters configure fonts, header colour, row
 * handler, type handlers and allowed names before doExport is used.
 */
package renlanor.excel.spring.largeexporter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.web.context.support.WebApplicationContextUtils;

import renlanor.excel.core.largeexporter.dto.ExportCondition;
import renlanor.excel.core.largeexporter.mybatis.resulthandlers.LargeExportResultHandler;
import renlanor.excel.core.largeexporter.mybatis.rowhandler.RowHandler;
import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;

public class LargeExportUtil {
	public void setObjmapper(ObjectMapper objmapper) {
		this.objmapper = objmapper;
	}

	private ObjectMapper objmapper = new ObjectMapper();
	
	/**
	 * Maps value classes to TypeHandler instances. It is filled by setResultTypeHandlers, and the
	 * same map goes to every handler doExport creates.
	 */
	private Map<Class, TypeHandler> typeHandlers = new HashMap<Class, TypeHandler>();
	
	public void setHeaderFontName(String headerFontName) {
		this.headerFontName = headerFontName;
	}

	public void setHeaderFontSize(short headerFontSize) {
		this.headerFontSize = headerFontSize;
	}

	public void setHeaderBackGroundColorIndex(short headerBackGroundColorIndex) {
		this.headerBackGroundColorIndex = headerBackGroundColorIndex;
	}

	public void setFieldFontName(String fieldFontName) {
		this.fieldFontName = fieldFontName;
	}

	public void setFieldFontSize(short fieldFontSize) {
		this.fieldFontSize = fieldFontSize;
	}
	
	public void setRowHandler(RowHandler rowHandler) {
		this.rowHandler = rowHandler;
	}
	
	/**
	 * Default font settings, copied into each new result handler.
	 */
	private String headerFontName= "굴림";
	private short headerFontSize = 9;
	private short headerBackGroundColorIndex = IndexedColors.GREY_25_PERCENT.index;
	
	private String fieldFontName= "굴림";
	private short fieldFontSize = 9;
	private RowHandler rowHandler;
	
	private Set<String> serviceFns = new HashSet<String>();
	
	/**
	 * The serviceFn values, "<bean class name>.<method name>", that a request may name.
	 * Any other is refused before its class is looked up.
	 */
	public void setServiceFns(Set<String> serviceFns) {
		this.serviceFns = serviceFns;
	}
	
	/**
	 * Keys are fully qualified value class names, and values are handler classes. An unknown key
	 * class aborts with RuntimeException. A handler class that is not a TypeHandler is skipped,
	 * and one that fails to instantiate is logged and skipped. For example, "java.util.Date"
	 * mapped to a TypeHandler class registers a new instance under Date.class.
	 */
	public void setResultTypeHandlers(Map<String, Class> resultTypeHandlers){
		for(String key : resultTypeHandlers.keySet()){
			Class cls = resultTypeHandlers.get(key);
			Class typeClass = null;
			
			try {
				typeClass = Class.forName(key);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			if(TypeHandler.class.isAssignableFrom(cls) && typeClass != null){
				TypeHandler handler = null;
				
				try {
					handler = (TypeHandler) cls.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(handler != null){
					this.typeHandlers.put(typeClass, handler);
				}
			}
		}
	}
	
	public void doExport(HttpServletRequest request, HttpServletResponse response, String fileName){
		String requestBody = request.getParameter("jsonData");

		try {
			// The body is parsed twice, first into a generic map and then rebound to
			// ExportCondition, in the same way as ParseParamUtil.
			Map<String, Object> jsonMap = objmapper.readValue(requestBody, new TypeReference<HashMap<String, Object>>(){});
			ExportCondition condition = objmapper.readValue(objmapper.writeValueAsBytes(jsonMap), ExportCondition.class);
			// serviceFn has the form "<bean class name>.<method name>"
			String serviceFn = condition.getServiceFn();
			// The allow-list check comes before Class.forName, so an unlisted name never causes a
			// class to be loaded.
			if(!serviceFns.contains(serviceFn)){
				throw new RuntimeException("serviceFn is not allowed: " + serviceFn);
			}
			// The split is at the last dot, so "pkg.ReportService.listRows" gives class
			// "pkg.ReportService" and method "listRows".
			int splitPoint = serviceFn.lastIndexOf(".");
			
			String serviceClassName = serviceFn.substring(0, splitPoint);
			String serviceMethodName = serviceFn.substring(splitPoint + 1, serviceFn.length());
			
			Object beanInstance = null;
			
			try{beanInstance= WebApplicationContextUtils.
					getWebApplicationContext(request.getSession(false).getServletContext()).getBean(Class.forName(serviceClassName));
			}catch(Exception e){throw new RuntimeException("There's no class " + serviceClassName, e);}
			
		    if(beanInstance == null){
				throw new RuntimeException("There's no class " + serviceClassName);
			}
		    
		    Class beanClass = beanInstance.getClass();
		    
			Method method = null;
			
			// Only a method declared on the bean's runtime class with exactly one Map parameter
			// matches. A lookup failure leaves method null, which is reported below.
			try{method = beanClass.getDeclaredMethod(serviceMethodName, Map.class);}
			catch(Exception e){}
			
			if(method == null){
				throw new RuntimeException("There's no method in "+serviceClassName+" class methodName : " + serviceMethodName);
			}
			// Headers are set before the output stream is handed to the handler, because headers
			// cannot change once writing has committed the response.
			response.setHeader("content-disposition", "attachment; filename=\""+fileName+"\";" );
			response.setContentType("application/excel");
			
			LargeExportResultHandler handler = new LargeExportResultHandler(response.getOutputStream(), condition.getHeaders(), this.typeHandlers, this.objmapper);
			handler.setHeaderFontName(headerFontName);
			handler.setHeaderFontSize(headerFontSize);
			handler.setHeaderBackGroundColorIndex(headerBackGroundColorIndex);
			handler.setFieldFontName(fieldFontName);
			handler.setFieldFontSize(fieldFontSize);
			
			if(rowHandler != null){
				handler.setRowHandler(rowHandler);
			}
			
			// The handler is registered just before invocation, and the service method receives
			// the condition's params map as its only argument.
			LargeExportResultHandler.setResultHandler(handler);
			method.invoke(beanInstance, condition.getParams());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally{
			// This runs on every path, including failures before registration, so no handler stays
			// registered after doExport returns or throws.
			LargeExportResultHandler.removeResultHandler();
		}
	}
}
