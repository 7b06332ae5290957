/*
 * Round-trips a workbook: reads the sheets JSON from the first path as UTF-8, has
 * CustomDataExportUtil write it as .xlsx to the second path, then reopens that file, has
 * XLSXLargeImporter turn it back into JSON and prints that JSON.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import renlanor.excel.core.exporter.CustomDataExportUtil;
import renlanor.excel.core.importer.manager.XLSXLargeImporter;

/**
 * Writes the sheets JSON file named by the first argument to the .xlsx named by the second, then
 * reads that .xlsx back and prints its JSON.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String sheetsJson = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        try (OutputStream out = new FileOutputStream(args[1])) {
            new CustomDataExportUtil().doExport(sheetsJson, out);
        }

        // The first try block has already closed the output file, so all of its bytes are written
        // before the importer opens it.
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(args[1])) {
            new XLSXLargeImporter().doImport(in, json);
        }
        System.out.println(json.toString("UTF-8"));
    }
}
