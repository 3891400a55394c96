package oracle.spatial.georaster.tools.etl.gdal;

import org.gdal.gdal.ProgressCallback;

/**
 * Passes the progress GDAL reports during a copy on to the batch command that runs it.
 */
public class CommandlineProgressCallback extends ProgressCallback {

    private final GeoRasterBatchCommand command;

    public CommandlineProgressCallback(GeoRasterBatchCommand command) {
        this.command = command;
    }

    /**
     * @param complete the share done, from 0 to 1
     * @return 1, so that the copy goes on
     */
    @Override
    public int run(double complete, String message) {
        // Rounding turns a share of 0.256 into 26, so the command sees whole percentages from 0 to
        // 100 and a matching text such as "26%".
        int percent = (int) Math.round(complete * 100);
        command.setProgress(percent);
        command.setProgressDescription(percent + "%");
        return 1;
    }
}
