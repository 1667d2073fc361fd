/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubhost.Effects;
import stubhost.Store;

/** Developer-portal helpers: app numbers and checks, metadata export, zipping. */
public final class DevportalUtil {
    private DevportalUtil() {
    }

    /** The number with the developer's prefix ("isv_number") unless it has it already. */
    public static String autoIsvNumber(String number, String isv) {
        if (number == null || isv == null || isv.isEmpty() || number.startsWith(isv + "_")) {
            return number;
        }
        return isv + "_" + number;
    }

    /** Checks an app row before it is created: its number filled and not taken by another app. Answers the problems (empty when none). */
    public static StringBuilder checkAppProperties(DynamicObject app, FormShowParameter parameter) {
        StringBuilder problems = new StringBuilder();
        String number = app.getString("number");
        if (number == null || number.trim().isEmpty()) {
            problems.append("number is empty");
        } else {
            for (DynamicObject other : Store.select("bos_devportal_bizapp", "id",
                    new QFilter[] {new QFilter("number", "=", number)}, null, Integer.MAX_VALUE)) {
                if (!String.valueOf(other.get("id")).equals(String.valueOf(app.getPkValue()))) {
                    problems.append("number ").append(number).append(" is taken");
                }
            }
        }
        return problems;
    }

    /** The path, refused when it climbs out of its folder (".."). */
    public static String checkFilePath(String path) {
        Path p = Paths.get(path).normalize();
        for (Path part : p) {
            if ("..".equals(part.toString())) {
                throw new IllegalArgumentException("illegal file path: " + path);
            }
        }
        return p.toString();
    }

    /** Writes the design data of each form of the app into the folder, one <number>.dym file each. */
    public static void expFormMetadata(String bizAppId, String localPath, String type) {
        File dir = new File(localPath);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + localPath);
        }
        for (FormMetadata form : MetadataDao.forms()) {
            if (bizAppId == null || bizAppId.equals(form.getBizappId())) {
                java.util.Map<String, Object> design = form.buildDesignMeta("zh_CN");
                design.remove("meta");
                try {
                    Files.write(new File(dir, form.getKey() + ".dym").toPath(),
                            com.alibaba.fastjson2.JSON.toJSONString(design).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Effects.record("metadata", "action", "export", "app", bizAppId, "type", type);
    }

    /** Zips the given files and the files in the folder into <folder>/<name>.zip. */
    public static void zipFiles(String name, String localPath, List<File> files) {
        List<File> all = new ArrayList<>(files == null ? new ArrayList<File>() : files);
        File[] inDir = new File(localPath).listFiles(f -> f.isFile() && !f.getName().equals(name + ".zip"));
        if (inDir != null) {
            for (File f : inDir) {
                if (!all.contains(f)) {
                    all.add(f);
                }
            }
        }
        File zip = new File(localPath, name + ".zip");
        try (OutputStream os = Files.newOutputStream(zip.toPath()); ZipOutputStream zos = new ZipOutputStream(os)) {
            for (File f : all) {
                zos.putNextEntry(new ZipEntry(f.getName()));
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The database instance a route points at. */
    public static JSONObject getDbInstanceInfo(String dbRoute) {
        JSONObject o = new JSONObject();
        o.put("number", dbRoute);
        return o;
    }

    /** The version of an app: its bos_devportal_bizapp row's version. */
    public static String getAppVerion(String appNumber) {
        for (DynamicObject app : Store.rows("bos_devportal_bizapp")) {
            if (appNumber != null && appNumber.equals(app.getString("number"))) {
                return app.getString("version");
            }
        }
        return null;
    }

    /** A recycle-bin row for a deleted form (not yet saved). */
    public static DynamicObject createRecycleBinFormData(String formId, String description) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_devportal_recyclebin");
        row.set("formid", formId);
        row.set("number", MetadataDao.getNumberById(formId));
        row.set("description", description);
        return row;
    }
}
