/*
 * What the transform does with a row whose geometry cannot be reprojected: stop the pipeline,
 * keep the row with a null result, or send the input row to the error hop.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public enum ReprojectErrorMode
{
    FAIL,
    RETURN_NULL,
    ROUTE_TO_ERROR
}
