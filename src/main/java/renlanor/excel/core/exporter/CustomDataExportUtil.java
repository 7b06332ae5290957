package renlanor.excel.core.exporter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renlanor.excel.core.exporter.dto.SheetData;
import renlanor.excel.core.exporter.poi.CustomXLSXGenerator;

/**
 * 供外部用户使用, 简化excel导出的步骤, 只需要提供数据源(json格式)即可导出
 *
 */
public class CustomDataExportUtil {
	
	public void setObjmapper(ObjectMapper objmapper) {
		this.objmapper = objmapper;
	}


	public void setGenerator(CustomXLSXGenerator generator) {
		this.generator = generator;
	}


	private ObjectMapper objmapper = new ObjectMapper();
	
	
	CustomXLSXGenerator generator = new CustomXLSXGenerator();
	
	private String defaultSheetName = "noNamedSheet";
	
	
	

	/**
	 * 从http请求中获取数据, 进行导出
	 */
	public void doExport(HttpServletRequest request, HttpServletResponse response, String fileName) {
        // The parameter must hold a JSON array of sheet objects. If it is absent, parsing fails
        // before any header is set, and the failure is thrown.
        String jsonData = request.getParameter("customsheets");
        List<SheetData> sheets = new ArrayList<>();
        try {
        	//获取json数据
        	sheets = objmapper.readValue(jsonData, new TypeReference<ArrayList<SheetData>>() {
			});
        	
        	//导出excel
        	response.setHeader("content-disposition", "attachment; filename=\""+ fileName +"\";");
        	// Headers are set before the output stream is taken, because they cannot change once
        	// workbook bytes reach the client.
        	response.setContentType("application/excel");
        	
			generator.generateWorkbook(sheets, response.getOutputStream());
			
        } catch (Exception e) {
			// Parse and write failures reach the caller, and the client gets an error status.
			throw new RuntimeException(e);
        }
        
	}
	
	
	/**
	 * 从jsonData 中获取所有的sheet数据并导出
	 */
	public void doExport(String jsonData, OutputStream out) {
        List<SheetData> sheets = new ArrayList<>();
        try {
        	//获取json数据
        	sheets = objmapper.readValue(jsonData, new TypeReference<ArrayList<SheetData>>() {
			});
        	
        	//导出excel
			generator.generateWorkbook(sheets, out);
			
        } catch (Exception e) {
			throw new RuntimeException(e);
        }
        
	}

}
