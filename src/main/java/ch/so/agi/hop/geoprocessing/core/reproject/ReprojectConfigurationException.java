/*
 * A fault in the transform's settings or in how they meet the input row layout, such as a blank
 * property, an unknown EPSG code or a missing geometry field.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public class ReprojectConfigurationException extends Exception
{
    public ReprojectConfigurationException(final String message)
    {
        super(message);
    }
}
