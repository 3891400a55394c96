/*
 * Runs one raster copy between a file in a server folder and a database raster through a GDAL
 * batch command, either as an import or an export, and records its progress and result for status
 * queries. Construction only stores the request. run, executed on a pool thread, builds the source
 * and target strings, checks that file paths stay inside the configured folder, applies the create
 * options and calls copy. Status moves from CREATED to RUNNING to FINISHED, and an exception
 * message is stored instead of being thrown. JSONBrief and JSON render the current state by
 * hand-building JSON strings.
 */
package oracle.spatial.georaster.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import oracle.dbtools.json.JSONEncoder;
import oracle.spatial.georaster.tools.etl.gdal.GDALProcessBatchCommand;
import oracle.spatial.georaster.util.ConnectionParameters;

public class ImportExportTask implements Runnable {
    /**
     * Both locations come from environment variables read once when the class loads. TEMP_FOLDER
     * is the root for every import source and export target.
     */
    private static final String WALLET_PATH = System.getenv("GEOR_WALLET_FILE");
    private static final String TEMP_FOLDER = System.getenv("GEOR_IMPORT_EXPORT_FOLDER");

    private long id;
    private long taskCreationTime;
    private long startTime;
    private long endTime;
    private Type type;
    private String fileName;
    private GDALProcessBatchCommand gdal;
    private List<String> coList;
    private String tableName;
    private String columnName;
    private String rdt;
    private int rid;
    private String datasource;
    private String error;
    private Status status;
    private String outputFormat;

    public static enum Type {
        IMPORT,
        EXPORT;
    }

    public static enum Status {
        CREATED,
        RUNNING,
        FINISHED;
    }

    public ImportExportTask(Type type, String datasource, String rdt, int rid, String outputFormat, String fileName, List<String> coList) {
        this.taskCreationTime = System.currentTimeMillis();
        this.datasource = datasource;
        this.rdt = rdt;
        this.rid = rid;
        this.type = type;
        this.outputFormat = outputFormat;
        this.fileName = fileName;
        this.coList = coList;
        // The id is the creation time in milliseconds.
        id = taskCreationTime;
        this.status = Status.CREATED;
    }

    public ImportExportTask(Type type, String datasource, String tableName, String columnName, String rdt, int rid, String outputFormat, String fileName, List<String> coList) {
        this(type, datasource, rdt, rid, outputFormat, fileName, coList);
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return this.type;
    }

    public Status getStatus() {
        return this.status;
    }

    public long getTaskCreationTime() {
        return taskCreationTime;
    }

    public long getTaskEndTime() {
        return endTime;
    }

    /**
     * Always ends with endTime set and status FINISHED, whether the copy succeeded or not.
     * Failures are reported only through the error field. The wallet connection is closed when the
     * try block exits.
     */
    @Override
    public void run() {
        status = Status.RUNNING;
        String source = null;
        String target = null;
        try (ConnectionParameters connPar =
                     new ConnectionParameters.WalletConnection(null, null, WALLET_PATH, datasource)) {
            switch (type) {
                case IMPORT:
                    boolean isInsert = false;
                    // An import into a new row is signalled by any create option that starts with
                    // INSERT, ignoring case and surrounding spaces. The target then names table
                    // and column rather than the raster data table and id.
                    for (String co : coList) {
                        if (co.trim().toUpperCase().startsWith("INSERT")) {
                            isInsert = true;
                            break;
                        }
                    }
                    source = TEMP_FOLDER + "/" + fileName;
                    // Rejects a fileName that escapes the folder. For example, "../x.tif"
                    // normalizes to a path outside TEMP_FOLDER and throws an IOException before
                    // GDAL runs.
                    checkInside(Paths.get(TEMP_FOLDER + "/"), Paths.get(source));
                    target = "georaster:/@" + datasource + ","
                            + (isInsert ? tableName + "," + columnName : rdt + "," + rid);
                    gdal = new GDALProcessBatchCommand(connPar, source, "georaster", target);
                    break;
                case EXPORT:
                    // Each export writes into its own subfolder named by the task id, which is
                    // created if missing.
                    Path dir = Paths.get(TEMP_FOLDER, String.valueOf(id));
                    Files.createDirectories(dir);
                    source = "georaster:/@" + datasource + "," + rdt + "," + rid;
                    target = Paths.get(dir.toString(), fileName).toString();
                    checkInside(dir, Paths.get(target));
                    gdal = new GDALProcessBatchCommand(connPar, source, outputFormat, target);
                    break;
            }
            for (String co : coList) {
                gdal.addCreateOption(co);
            }
            // startTime is set only after setup succeeds. A task that fails earlier therefore
            // never reports start_time, and its JSON gets no estimate.
            startTime = System.currentTimeMillis();
            gdal.copy();
        } catch (Exception e) {
            e.printStackTrace();
            // an exception without a message, such as a NullPointerException, is named by its class
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            boolean isSource = false;
            boolean isTarget = false;
            if (error != null && source != null && error.contains(source)) isSource = true;
            else if (error != null && target != null && error.contains(target)) isTarget = true;
            if (error != null) {
                // Messages with this prefix are cut down to the text after the last colon. For
                // example, "ERROR 4: /d/a.tif: No such file" becomes "No such file", and then
                // "Source raster, No such file" when the message contained the source string.
                if (error.startsWith("ERROR 4:")) {
                    String[] errs = error.split(":");
                    error = errs[errs.length - 1].trim();
                    if (isSource)
                        error = "Source raster, " + error;
                    else if (isTarget)
                        error = "Target raster, " + error;
                }
            }
        }
        endTime = System.currentTimeMillis();
        status = Status.FINISHED;
    }

    /**
     * Both paths are made absolute and normalized before comparison. The file must lie strictly
     * below base, so a name such as "." that resolves to base itself is rejected too.
     */
    private static void checkInside(Path base, Path file) throws IOException {
        Path b = base.toAbsolutePath().normalize();
        Path f = file.toAbsolutePath().normalize();
        if (!f.startsWith(b) || f.equals(b)) {
            throw new IOException("Invalid file name: " + file.getFileName());
        }
    }

    /**
     * A null fileName is written as the text "null". The link is baseUrl followed by "/" and the
     * id.
     */
    public String JSONBrief(String baseUrl) {
        String json = "{\"id\":" + id
                + ",\"type\":\"" + type.name() + "\""
                + ",\"fileName\":\"" + JSONEncoder.encode(String.valueOf(fileName)) + "\""
                + ",\"link\":\"" + baseUrl + "/" + id + "\"}";
        return json;
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
    int progress;

    /**
     * start_time appears only once the copy has begun. After that, the object carries either
     * end_time or an estimated end, which is startTime + elapsed × 100 / progress. For example,
     * 60000 ms elapsed at 25% progress gives startTime + 240000 ms, and a progress of 0 divides by
     * 1.
     */
    public String JSON() {
        long currentTime = System.currentTimeMillis();
        progress = (gdal == null ? 0 : gdal.getProgress());
        String json = "{\"id\":" + id
                + ",\"status\":\"" + status.name() + "\""
                + ",\"type\":\"" + type.name() + "\""
                + ",\"fileName\":\"" + JSONEncoder.encode(String.valueOf(fileName)) + "\""
                + ",\"progress\":" + (gdal == null ? 0 : gdal.getProgress())
                + ",\"task_creation_time\":\"" + sdf.format(new Date(taskCreationTime)) + "\""
                + (startTime > 0
                ? (",\"start_time\":\"" + sdf.format(new Date(startTime)) + "\""
                + (endTime > 0
                ? ",\"end_time\":\"" + sdf.format(new Date(endTime)) + "\""
                : (",\"estimated_end_time\":\"" + sdf.format(new Date(((currentTime - startTime) * 100) / (progress > 0 ? progress : 1) + startTime)) + "\"")))
                : "")
                + (error != null ? ",\"error\":\"" + JSONEncoder.encode(error) + "\"" : "")
                + "}";
        return json;
    }

}
