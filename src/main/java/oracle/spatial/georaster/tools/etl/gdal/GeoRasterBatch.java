/*
 * Drives a batch of raster copy commands read from an XML description file and reports overall
 * progress, which another thread can poll. copyBatch parses the file into argument arrays and
 * prefixes the database side of each array with the connection string from
 * setConnectionParameters. It then runs each command through either a GDALProcessBatchCommand
 * subprocess, for wallet connections, or a GeoRasterBatchCommand. The georasterBatchCommand field
 * is set only while a command runs, and progress combines each command's share of the batch with
 * that command's own progress. A failed command is logged, and the loop goes on to the next one.
 */
package oracle.spatial.georaster.tools.etl.gdal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import oracle.spatial.georaster.tools.etl.utilities.BatchLogger;
import oracle.spatial.georaster.tools.etl.utilities.DescriptionFileHandler;
import oracle.spatial.georaster.tools.etl.utilities.ErrorLogger;
import oracle.spatial.georaster.util.ConnectionParameters;

public class GeoRasterBatch {
    private String descriptionFile;

    /**
     * Passed to DescriptionFileHandler together with the description file path. The three-argument
     * constructor replaces these defaults.
     */
    private String[] schemaFiles = {
            "georaster.xsd",
            "geotiff.xsd"
    };

    /**
     * Holds one String[] per command: index 0 is the source, 1 the output format, 2 the
     * destination, and 3 onward are create options.
     */
    private Vector<String[]> commandLineOptions;

    private ErrorLogger logger;
    private BatchLogger batchLogger;

    private Boolean debug = false;

    private ConnectionParameters connectionParams;

    /**
     * copyBatch writes this field and getProgress reads it, possibly on another thread; volatile
     * makes each write visible there.
     */
    private volatile int progress;
    private volatile String progressDescription;
    /**
     * Non-null only while a command runs. getProgress and getProgressDescription use it to add the
     * running command's share.
     */
    private BatchCommandInterface georasterBatchCommand;
    private boolean isFinished;

    public GeoRasterBatch(String descriptionFile) {
        commandLineOptions = new Vector<String[]>();

        this.descriptionFile = descriptionFile;
        this.logger = null;
        this.batchLogger = null;

        progress = 0;
        progressDescription = "Execute batch loading...";
        isFinished = false;
    }

    public GeoRasterBatch(String descriptionFile, String[] schemaFiles, BatchLogger batchLogger) {
        commandLineOptions = new Vector<String[]>();

        this.descriptionFile = descriptionFile;
        this.logger = null;
        this.batchLogger = batchLogger;

        progress = 0;
        isFinished = false;
        progressDescription = "Execute batch loading...";
        setSchemaFile(schemaFiles);
    }

    public void setSchemaFile(String[] schemaFiles) {
        this.schemaFiles = schemaFiles;
    }

    public void setConnectionParameters(ConnectionParameters connParams) {
        this.connectionParams = connParams;
    }

    public boolean isFinished() {
        return isFinished;
    }

    private void parseDescriptionFile() throws Exception {
        File file = new File(descriptionFile);
        if (!file.exists())
            throw new RuntimeException(descriptionFile + " doesn't exist!");

        String line;
        String delim = "\"\\s+\"";
        String[] tokens;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            while ((line = in.readLine()) != null) {
                tokens = line.split(delim);
                tokens[0] = tokens[0].substring(1, tokens[0].length());
                tokens[tokens.length - 1] = tokens[tokens.length - 1].substring(0, tokens[tokens.length - 1].length() - 1);
                for (int i = 0; i < tokens.length; i++)
                    System.out.print(tokens[i] + "  ");
                System.out.println("");
                commandLineOptions.add(tokens);
            }
        }
        tokens = null;
    }

    private void parseXMLDescriptionFile() throws Exception {
        File file = new File(descriptionFile);
        if (!file.exists())
            throw new RuntimeException("XML description file:" + descriptionFile + " doesn't exist!");

        // Storing the absolute path means later log lines and getDescriptionFile report the full
        // path.
        descriptionFile = file.getAbsolutePath();

        // The parsed list replaces the empty Vector set in the constructor.
        commandLineOptions = (new DescriptionFileHandler(schemaFiles, descriptionFile)).parse();
    }

    public void copyBatch() {
        try {
            parseXMLDescriptionFile();
        } catch (Exception e) {
            // If parsing fails, commandLineOptions is still the constructor's empty Vector on a
            // first run. The method then falls through to the no-command branch and ends marked
            // finished with progress 100.
            if (logger == null) {
                logger = new ErrorLogger("oracle.spatial.georaster.gdal.GeoRasterBatch.parseDescriptionFile");
            }

            logger.writeLog("Fail to parse the description file " + descriptionFile + ":" + e.getMessage());
            writeBatchLog("Fail to parse the description file " + descriptionFile);
            writeBatchLog(String.format("Exception encountered! See log:%s\n", logger.getLogFileName()));

            progressDescription = null;
        }

        long start = System.currentTimeMillis();

        if (commandLineOptions.size() > 0) {
            if (debug)
                System.out.printf("There are %d command lines to be executed...\n", commandLineOptions.size());

            String[] strs;
            Boolean gr_des = false;
            for (int i = 0; i < commandLineOptions.size(); i++) {

                // Sets the base share for this command. With 4 commands, index 1 starts at 25 and
                // index 3 at 75; the float cast stops i / size from truncating to 0.
                progress = (int) ((float) i / commandLineOptions.size() * 100);

                strs = commandLineOptions.get(i);

                // When the output format is georaster, the destination gets the connection-string
                // prefix; otherwise the source does. For example, a destination of RDT,1 becomes
                // the connection string followed by ",RDT,1". connectionParams must be set before
                // copyBatch, because this step runs outside the per-command try and a failure here
                // ends the whole batch.
                gr_des = strs[1].equalsIgnoreCase("georaster");
                if (gr_des) {
                    strs[2] = connectionParams.getGdalConnectionString() + "," + strs[2];
                } else
                {
                    strs[0] = connectionParams.getGdalConnectionString() + "," + strs[0];
                }

                if (debug) {
                    for (int ii = 0; ii < strs.length; ii++)
                        System.out.printf("%s ", strs[ii]);
                    System.out.printf("(%d elements)\n", strs.length);
                }

                try {
                    long copy_start = System.currentTimeMillis();
                    if (connectionParams instanceof ConnectionParameters.WalletConnection) {
                        // Wallet connections run gdal_translate as a subprocess, and entries from
                        // index 3 onward become -co create options. This copy either returns
                        // normally or throws, so its return value is not checked.
                        georasterBatchCommand = new GDALProcessBatchCommand(connectionParams, strs[0], strs[1], strs[2]);
                        for (int j = 3; j < strs.length; j++)
                            ((GDALProcessBatchCommand) georasterBatchCommand).addCreateOption(strs[j]);

                        georasterBatchCommand.copy();
                        // Elapsed milliseconds are divided by 1000.0 and shown with two decimals,
                        // so 1534 ms prints as 1.53 secs.
                        writeBatchLog(String.format("Command %d on (%s) executed in %.2f secs.\n", (i + 1), descriptionFile,
                                ((System.currentTimeMillis() - copy_start) / 1000.0)));
                    } else {
                        // Other connection types pass the whole argument array to
                        // GeoRasterBatchCommand, and the timing line is logged only when copy
                        // returns true.
                        georasterBatchCommand = new GeoRasterBatchCommand(strs);
                        if (georasterBatchCommand.copy()) {
                            writeBatchLog(String.format("Command %d on (%s) executed in %.2f secs.\n", (i + 1), descriptionFile,
                                    ((System.currentTimeMillis() - copy_start) / 1000.0)));
                        }
                    }
                } catch (Exception e) {
                    // The failure is logged with its source and target, and the loop continues.
                    // The ErrorLogger is created on the first failure and reused afterwards.
                    if (logger == null) {
                        logger = new ErrorLogger("oracle.spatial.georaster.gdal.GeoRasterBatchCommand.translate");
                    }

                    logger.writeLog(String.format("Fail to execute Command Line %d(%s), see the following:\nSource:%s\nTarget:%s\nCause:\n%s\n", (i + 1),
                            descriptionFile, strs[0], strs[2], e.getMessage()));
                    writeBatchLog(String.format("Fail to execute Command Line %d(%s)", (i + 1), descriptionFile));
                    writeBatchLog(String.format("Exception encountered! See log:%s\n", logger.getLogFileName()));
                } finally {
                    // Clearing the command makes getProgress fall back to the base share between
                    // commands.
                    georasterBatchCommand = null;
                    strs = null;
                }
            }

            // By this point the finally block has already cleared georasterBatchCommand, so
            // getProgress no longer reads this list's size.
            commandLineOptions = null;

            isFinished = true;
            progress = 100;
            progressDescription = "All command lines has finished.";
            writeBatchLog(String.format("All commands on (%s) finished in %.2f secs.\n", descriptionFile, ((System.currentTimeMillis() - start) / 1000.0)));
        } else {
            progressDescription = "No command line to execute!";
            writeBatchLog(String.format("No command line to execute in %s. %.2f seconds elapse", descriptionFile, ((System.currentTimeMillis() - start) / 1000.0)));

            isFinished = true;
            progress = 100;
        }
    }

    public int getProgress() {
        if (georasterBatchCommand != null) {
            // Adds the running command's progress, scaled to one command's share: with 4 commands,
            // a base of 25 and a command progress of 60 give 25 + 15 = 40.
            return progress + (int) (georasterBatchCommand.getProgress() / (float) commandLineOptions.size());
        }
        else {
            return progress;
        }
    }

    public String getProgressDescription() {
        if (georasterBatchCommand != null) {
            // While a command runs, its own description is appended after a colon, for example
            // "Execute batch loading...:45%".
            return progressDescription + ":" + georasterBatchCommand.getProgressDescription();
        }
        else {
            return progressDescription;
        }
    }

    public String getDescriptionFile() {
        return this.descriptionFile;
    }

    private void writeBatchLog(String message) {
        if (batchLogger != null)
            batchLogger.writeLog(message);
    }

    /**
     * Prints the usage text and ends the JVM with exit status 1.
     */
    public static void Usage() {
        System.out.println("Usage: GeoRasterBatch descriptionFile schemaFile connectionString\nFor example: " + "\"GeoRasterBatch batch.xml "
                + "C:\\georaster.xsd " + "geor:georaster/georaster@orcl\"");
        System.exit(1);
    }
}
