/*
 * Contract for one copy job whose progress can be polled while copy runs.
 */
package oracle.spatial.georaster.tools.etl.gdal;

public interface BatchCommandInterface {
	public int getProgress();

	public String getProgressDescription();

	public Boolean copy() throws Exception;
}
