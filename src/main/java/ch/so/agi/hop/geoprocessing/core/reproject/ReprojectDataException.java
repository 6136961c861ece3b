/*
 * A row whose geometry value cannot be reprojected. The code tells why and is what the error hop
 * receives as the error code.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public class ReprojectDataException extends Exception
{
    public enum Code
    {
        /** The geometry carries no SRID while the source comes from the geometry SRID. */
        MISSING_SRID,
        /** The geometry's SRID is not a code that the EPSG database knows. */
        UNKNOWN_SRID,
        /** The field value is not a geometry. */
        NOT_A_GEOMETRY,
        /** The coordinates are out of the CRS's range, or the result is not finite. */
        TRANSFORM_FAILED
    }

    private final Code code;

    public ReprojectDataException(final Code code, final String message)
    {
        super(message);
        this.code = code;
    }

    public Code code()
    {
        return code;
    }
}
