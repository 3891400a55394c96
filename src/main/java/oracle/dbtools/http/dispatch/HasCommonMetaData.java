package oracle.dbtools.http.dispatch;

/**
 * Something, such as the score of a request, that has the settings of the resource it concerns.
 */
public interface HasCommonMetaData {

    /**
     * @return the settings, those of the method merged with those of its path template and
     *         resource
     */
    CommonMetaData common();
}
