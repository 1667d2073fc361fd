/*
 * Reads the first sheet of an uploaded .xlsx workbook into a list of WorkBillExcelInfo beans. Row
 * index 4 supplies the field names used as keys. Each non-null row from index 6 onward becomes a
 * map from those names to trimmed text, plus its 1-based row number. The maps are then converted
 * to beans through JSON.
 */
package kd.ssc.task.business.workbill.excel;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*
 * 读取导入的Excel表格内容
 */
public class WorkBillImportExcelUtil {

    // 默认取第一sheet页
    private static final int DEFAULT_SHEET_NO = 0;
    // 首行开始下标为：0，默认数据从第7行开始填写
    private static final int START_ROW_INDEX = 6;
    // 字段名称所在行下标为：0，默认字段名称在第5行
    private static final int FIELD_NUM_CELL_INDEX = 4;

    public static List<WorkBillExcelInfo> readExcelOfList(InputStream inputStream) throws IOException {
        List<Map<String, Object>> resultMapList = new ArrayList<>(8);

        Workbook workbook = new XSSFWorkbook(inputStream);
        Sheet sheet = workbook.getSheetAt(DEFAULT_SHEET_NO);
        // 最后一行下标（含空行）
        int lastRowIndex = sheet.getLastRowNum();
        for (int i = START_ROW_INDEX; i <= lastRowIndex; i++) {
            // 从第7行开始获取
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            Map<String, Object> resultMap = new HashMap<>(8);
            // The loop runs to this data row's last cell, so the header is checked only as far as
            // each row reaches. A row with no cells yields a map holding just rowNum.
            for (int j = 0; j < row.getLastCellNum(); j++) {
                Cell cell = sheet.getRow(FIELD_NUM_CELL_INDEX).getCell(j);
                if (ObjectUtils.isEmpty(cell)) {
                    throw new KDBizException(
                            ResManager.loadKDString("请勿修改表头的内容和行位置，否则将造成数据解析异常。",
                                    "WorkBillFieldInfoEnum_10", "ssc-task-business")
                    );
                }
                // If two header cells share a name, the later column overwrites the earlier one in
                // the map.
                resultMap.put(cell.getStringCellValue(), getStringValue(row.getCell(j)));
            }
            // rowNum记录在Excel中的第几行
            resultMap.put("rowNum", i + 1);
            resultMapList.add(resultMap);
        }

        // The JSON round trip fills bean properties from the map keys, so a header text lands on
        // the bean only when it matches a property name.
        return JSON.parseArray(JSON.toJSONString(resultMapList), WorkBillExcelInfo.class);
    }

    private static String getStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        // Forcing STRING type lets numeric cells be read as text instead of failing in
        // getStringCellValue.
        cell.setCellType(CellType.STRING);
        String value = cell.getStringCellValue();
        return value.trim();
    }

}
