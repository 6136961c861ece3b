/*
 * Looks up EPSG coordinate reference systems and transforms geometries between them. GeoTools is
 * not served by the registries this project builds from, so proj4j with its EPSG database
 * (proj4j-epsg) does the lookup and the coordinate transforms. Only X/Y are transformed; Z and M
 * stay as they were. A transform is built once per source and target pair, and each build is
 * logged once.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.UnknownAuthorityCodeException;

/**
 * Checks that configured EPSG codes resolve in proj4j's EPSG database and reprojects JTS
 * geometries between two codes. validateConfiguration parses each code with
 * GeometryReprojectSchema.epsgCode and then needs crs to resolve it. transform takes a cached
 * CoordinateTransform from transformFor, applies it to a copy of the geometry and stamps the
 * target SRID. The transforms map, keyed by text such as "EPSG:4326 -> EPSG:2056", is the only
 * state kept across calls, so each pair is built and logged once per instance.
 */
public class GeoToolsReprojectionService
{
    /**
     * Receives one line for each transform built; the runtime test collects these lines to check
     * that a pair is built only once.
     */
    private final Consumer<String> log;
    private final CRSFactory crsFactory = new CRSFactory();
    private final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
    /**
     * Built transforms by pair text; entries are only added, one for each distinct source and
     * target pair seen.
     */
    private final Map<String, CoordinateTransform> transforms = new HashMap<>();

    public GeoToolsReprojectionService(final Consumer<String> log)
    {
        this.log = log;
    }

    public void validateConfiguration(final GeometryReprojectSettings settings)
        throws ReprojectConfigurationException, ReprojectIntegrationException
    {
        // The target is always checked; epsgCode rejects blank, non-numeric and non-positive text
        // before any database lookup, so "-4326" fails with the parse message, not the
        // unknown-code one.
        requireKnown("target_epsg", GeometryReprojectSchema.epsgCode("target_epsg", settings.targetEpsg()));
        if (settings.sourceMode() == ReprojectSourceMode.EXPLICIT_EPSG)
        {
            // Only in EXPLICIT_EPSG mode is the source known here; with GEOMETRY_SRID it comes
            // from each row, and an unknown SRID then fails in transformFor as UNKNOWN_SRID.
            requireKnown("source_epsg", GeometryReprojectSchema.epsgCode("source_epsg", settings.sourceEpsg()));
        }
    }

    public Geometry transform(final Geometry geometry, final int sourceEpsg, final int targetEpsg)
        throws ReprojectDataException, ReprojectIntegrationException
    {
        // Resolving the transform first makes an unknown source fail before any copying.
        final CoordinateTransform transform = transformFor(sourceEpsg, targetEpsg);
        // The filter writes ordinates in place, so it runs on a copy and the caller's geometry
        // keeps its coordinates.
        final Geometry result = geometry.copy();
        try
        {
            result.apply(new CoordinateSequenceFilter()
            {
                @Override
                public void filter(final CoordinateSequence sequence, final int index)
                {
                    // Only X and Y go through proj4j; any Z or M ordinate of the sequence is left
                    // as it was.
                    final ProjCoordinate target = transform.transform(
                        new ProjCoordinate(sequence.getX(index), sequence.getY(index)), new ProjCoordinate());
                    if (!Double.isFinite(target.x) || !Double.isFinite(target.y))
                    {
                        // Thrown inside the filter, it leaves apply and is caught below with
                        // proj4j's own failures; the test expects EPSG:4326 with y = 200 to end as
                        // TRANSFORM_FAILED.
                        throw new IllegalStateException("the result is not finite");
                    }
                    sequence.setOrdinate(index, CoordinateSequence.X, target.x);
                    sequence.setOrdinate(index, CoordinateSequence.Y, target.y);
                }

                @Override
                public boolean isDone()
                {
                    // Never done early, so every coordinate of every component is visited.
                    return false;
                }

                @Override
                public boolean isGeometryChanged()
                {
                    // Tells JTS the coordinates changed, so cached values such as the envelope are
                    // recomputed after apply.
                    return true;
                }
            });
        }
        catch (final Proj4jException | IllegalStateException exception)
        {
            // Both failure kinds become TRANSFORM_FAILED, with the pair and the library's message
            // in the text.
            throw new ReprojectDataException(ReprojectDataException.Code.TRANSFORM_FAILED, "EPSG:" + sourceEpsg
                + " -> EPSG:" + targetEpsg + " failed: " + exception.getMessage());
        }
        // Set only after the filter succeeded, so a failed transform returns no geometry at all.
        result.setSRID(targetEpsg);
        return result;
    }

    /**
     * The transform for a source and target pair, built and logged on its first use.
     */
    private CoordinateTransform transformFor(final int sourceEpsg, final int targetEpsg)
        throws ReprojectDataException, ReprojectIntegrationException
    {
        // The pair text is both the cache key and part of the log line, e.g. "EPSG:4326 ->
        // EPSG:2056".
        final String pair = "EPSG:" + sourceEpsg + " -> EPSG:" + targetEpsg;
        CoordinateTransform transform = transforms.get(pair);
        if (transform == null)
        {
            final CoordinateReferenceSystem source = crs(sourceEpsg);
            // An unknown source here is a row fault, since in GEOMETRY_SRID mode it comes from the
            // row's SRID, which validateConfiguration never sees.
            if (source == null)
            {
                throw new ReprojectDataException(ReprojectDataException.Code.UNKNOWN_SRID,
                    "EPSG:" + sourceEpsg + " is not in the EPSG database");
            }
            transform = transformFactory.createTransform(source, crs(targetEpsg));
            // Stored before logging, so the log line appears only on the first use of a pair on
            // this instance.
            transforms.put(pair, transform);
            log.accept("Geometry Reproject built the transform " + pair);
        }
        return transform;
    }

    private void requireKnown(final String property, final int code)
        throws ReprojectConfigurationException, ReprojectIntegrationException
    {
        // A null from crs means the database has no such code; the test expects EPSG:99999 as
        // target and EPSG:5728 as source to fail here.
        if (crs(code) == null)
        {
            throw new ReprojectConfigurationException(
                property + ": EPSG:" + code + " is not a known horizontal coordinate reference system");
        }
    }

    /**
     * Returns null for a code that the EPSG database does not know.
     */
    private CoordinateReferenceSystem crs(final int code) throws ReprojectIntegrationException
    {
        try
        {
            // proj4j takes the authority-qualified name, so the integer is prefixed with "EPSG:".
            return crsFactory.createFromName("EPSG:" + code);
        }
        catch (final UnknownAuthorityCodeException exception)
        {
            // The unknown-code case is caught before the general runtime case, so it becomes null,
            // which callers turn into a configuration or row fault.
            return null;
        }
        catch (final RuntimeException exception)
        {
            throw new ReprojectIntegrationException(
                "EPSG:" + code + " could not be decoded: " + exception.getMessage(), exception);
        }
    }
}
