/*
 * Reprojects the geometry of one row after another by a compiled plan. The source code is the
 * geometry's SRID, or the explicit source EPSG of the settings; the result is written at the
 * plan's output index of a row in the output layout.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import java.util.Arrays;

import org.locationtech.jts.geom.Geometry;

public class GeometryReprojectRuntime
{
    private final CompiledReprojectionPlan plan;
    private final GeoToolsReprojectionService service;
    private final int targetEpsg;
    /**
     * The explicit source code, or 0 when the source comes from each geometry's SRID.
     */
    private final int sourceEpsg;

    public GeometryReprojectRuntime(
        final CompiledReprojectionPlan plan, final GeoToolsReprojectionService service)
        throws ReprojectConfigurationException
    {
        this.plan = plan;
        this.service = service;
        final GeometryReprojectSettings settings = plan.settings();
        targetEpsg = GeometryReprojectSchema.epsgCode("target_epsg", settings.targetEpsg());
        sourceEpsg = settings.sourceMode() == ReprojectSourceMode.EXPLICIT_EPSG
            ? GeometryReprojectSchema.epsgCode("source_epsg", settings.sourceEpsg()) : 0;
    }

    public Object[] reproject(final Object[] row) throws ReprojectDataException, ReprojectIntegrationException
    {
        final Object value = row[plan.geometryIndex()];
        if (value == null)
        {
            return nullOutput(row);
        }
        if (!(value instanceof Geometry geometry))
        {
            throw new ReprojectDataException(ReprojectDataException.Code.NOT_A_GEOMETRY,
                "a value of type " + value.getClass().getName() + " is not a geometry");
        }
        final int source = sourceEpsg > 0 ? sourceEpsg : geometry.getSRID();
        if (source <= 0)
        {
            throw new ReprojectDataException(ReprojectDataException.Code.MISSING_SRID,
                "the geometry has no SRID");
        }
        return output(row, service.transform(geometry, source, targetEpsg));
    }

    public Object[] nullOutput(final Object[] row)
    {
        return output(row, null);
    }

    /**
     * Hop's row arrays can be longer than their layout, so the copy is sized by the output layout.
     */
    private Object[] output(final Object[] row, final Geometry value)
    {
        final Object[] output = Arrays.copyOf(row, plan.outputRowMeta().size());
        output[plan.outputIndex()] = value;
        return output;
    }
}
