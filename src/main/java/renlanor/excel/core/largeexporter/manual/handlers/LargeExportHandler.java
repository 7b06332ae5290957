/*
 * Lets callers push rows one at a time into the inherited result handler instead of through a
 * query. writeRow wraps each map in a minimal ResultContext and passes it to handleResult, and
 * writeEnd calls handleEnd once the rows are done.
 */
package renlanor.excel.core.largeexporter.manual.handlers;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultContext;

import renlanor.excel.core.largeexporter.mybatis.resulthandlers.LargeExportResultHandler;

public class LargeExportHandler extends LargeExportResultHandler {

	private  class DummyContext implements ResultContext<Map>{
		Map resultObject;
		boolean stopped = false;
		public void setData(Map resultObject) {
			this.resultObject = resultObject;
		}
		@Override
		public Map getResultObject() {
			return resultObject;
		}

		/**
		 * The count is always 0, and stop only sets a flag that isStopped reports.
		 */
		public int getResultCount() {
			return 0;
		}

		public boolean isStopped() {
			return stopped;
		}

		@Override
		public void stop() {
			stopped = true;
		}
		
	}
	
	public LargeExportHandler(OutputStream outputStream,
			List<List<Map<String, String>>> headers) {
		super(outputStream, headers);
	}

	public void writeRow(Map<String, Object> row) {
		
		// A new context is made for each row, so a stop requested on one row does not carry over
		// to the next.
		DummyContext context = new DummyContext();
		context.setData(row);
		handleResult(context);
		
	}
	
	public void writeEnd() {
		handleEnd();
	}
}
