/*
 * A failure of the coordinate reference system library itself, not of the settings or of a row.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public class ReprojectIntegrationException extends Exception
{
    public ReprojectIntegrationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
