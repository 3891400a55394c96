package oracle.dbtools.common.jdbc.batch;

/**
 * Makes loads of delimited data into a table or view.
 */
public interface BatchLoading {

    /**
     * @param objectName the table or view to load.
     * @return a builder of a load into the object.
     */
    BatchLoad.Builder batchLoad(String objectName);
}
