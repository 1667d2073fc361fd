/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.service.metadata.export.ExportWriterFormat;

/** Writes an Excel template: one sheet whose header rows are the format names (children below parents). */
public class ListDataExporter {
    private final String sheetName;
    private final List<ExportWriterFormat> formats;

    public ListDataExporter(String sheetName, List<ExportWriterFormat> formats, boolean withData) {
        this.sheetName = sheetName;
        this.formats = formats == null ? new ArrayList<ExportWriterFormat>() : formats;
    }

    /** Writes the file to the temp directory and returns its url. */
    public String flush(String fileName, int timeoutSeconds) {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(sheetName);
            Row keys = sheet.createRow(0);
            Row names = sheet.createRow(1);
            int col = 0;
            for (ExportWriterFormat f : formats) {
                List<ExportWriterFormat> leaves = f.getChildren() == null || f.getChildren().isEmpty()
                    ? java.util.Collections.singletonList(f) : f.getChildren();
                for (ExportWriterFormat leaf : leaves) {
                    keys.createCell(col).setCellValue(leaf.getKey());
                    names.createCell(col).setCellValue(leaf.getName());
                    col++;
                }
            }
            File out = File.createTempFile(fileName.replaceAll("[^A-Za-z0-9_.-]", "_") + "_", ".xlsx");
            try (OutputStream os = new FileOutputStream(out)) {
                wb.write(os);
            }
            return out.toURI().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
