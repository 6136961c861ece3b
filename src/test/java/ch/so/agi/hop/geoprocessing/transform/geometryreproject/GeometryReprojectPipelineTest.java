/*
 * Runs the example pipeline (input -> Geometry Reproject -> output, with an error hop to errors)
 * in Hop's local engine, with the plugin found by HopEnvironment.init from the jar's index, and
 * checks reprojection, overwrite, explicit source codes, variables and each error mode.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.hop.geoprocessing.core.ValueMetaGeometry;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectErrorMode;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectSourceMode;
import ch.so.agi.hop.geoprocessing.examples.RunGeometryReprojectPipeline;
import ch.so.agi.hop.geoprocessing.examples.RunGeometryReprojectPipeline.Run;

import java.util.Arrays;
import java.util.List;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.logging.HopLogStore;
import org.apache.hop.core.plugins.IPlugin;
import org.apache.hop.core.plugins.PluginRegistry;
import org.apache.hop.core.plugins.TransformPluginType;
import org.apache.hop.core.row.value.ValueMetaFactory;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.metadata.serializer.memory.MemoryMetadataProvider;
import org.apache.hop.pipeline.PipelineMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

class GeometryReprojectPipelineTest
{
    /**
     * One shared JTS factory; each point gets its own SRID after it is made.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    @BeforeAll
    static void initHop() throws HopException
    {
        // Hop is started once for the class, which registers the plugins from the jar's index;
        // registry and ValueMetaFactory lookups depend on it.
        HopEnvironment.init();
    }

    @Test
    void hopFindsTheTransformAndTheGeometryTypeFromTheIndex() throws HopException
    {
        final IPlugin plugin = PluginRegistry.getInstance()
            .getPlugin(TransformPluginType.class, "GEOMETRY_REPROJECT_TRANSFORM");
        assertEquals("Geometry Reproject", plugin.getName());
        assertEquals("Geospatial", plugin.getCategory());
        assertTrue(plugin.getImageFile().endsWith("icons/geometry-reproject.svg"));
        // The geometry value type is registered under its type id, so the factory builds the
        // plugin's own class for it.
        assertTrue(ValueMetaFactory.createValueMeta("g", ValueMetaGeometry.TYPE_GEOMETRY) instanceof ValueMetaGeometry);
        assertEquals("Geometry", ValueMetaFactory.getValueMetaName(ValueMetaGeometry.TYPE_GEOMETRY));
    }

    @Test
    void reprojectsFromTheGeometrySridIntoANewFieldWithTheTargetFromAVariable() throws HopException
    {
        // One point in EPSG:2056 with Z 500; the target 4326 comes from the TARGET_EPSG variable
        // that run sets.
        final Run run = run(pipeline(), point(2056, 2600000, 1200000, 500));
        assertEquals(1, run.output().size());
        assertEquals(List.of("id", "geom", "geom_reprojected"), List.of(run.layouts()[0].getFieldNames()));
        final Point result = (Point) run.output().get(0)[2];
        assertEquals(4326, result.getSRID());
        // X is checked against the longitude and Y against the latitude, to four decimals.
        assertEquals(7.4386, result.getX(), 1e-4);
        assertEquals(46.9511, result.getY(), 1e-4);
        // Z passes through the reprojection unchanged.
        assertEquals(500, result.getCoordinate().getZ());
        // The input field keeps its SRID, so the result is written to a new value rather than the
        // source geometry.
        assertEquals(2056, ((Geometry) run.output().get(0)[1]).getSRID());
    }

    @Test
    void explicitSourceOverridesTheSridAndOverwritesInPlace() throws HopException
    {
        final PipelineMeta pipelineMeta = pipeline();
        final GeometryReprojectMeta meta = meta(pipelineMeta);
        meta.setSourceMode(ReprojectSourceMode.EXPLICIT_EPSG);
        meta.setSourceEpsg("2056");
        meta.setOutputField("geom");
        meta.setOverwriteExistingField(true);
        // The point says 21781, but the explicit 2056 is used, so the same coordinates give the
        // same longitude as in the previous test.
        final Run run = run(pipelineMeta, point(21781, 2600000, 1200000, 500));
        // With overwrite on, the result replaces geom, so no third field is added.
        assertEquals(List.of("id", "geom"), List.of(run.layouts()[0].getFieldNames()));
        assertEquals(7.4386, ((Point) run.output().get(0)[1]).getX(), 1e-4);
    }

    @Test
    void badRowsFollowTheErrorMode() throws HopException
    {
        // The shared log buffer is cleared so that the summary count covers only this run.
        HopLogStore.getAppender().clear();
        // Row id 1 has SRID 0 and row id 2 has a null geometry; only the first counts as an error.
        final Run routed = run(pipeline(), point(0, 1, 2, 0), null);
        assertEquals(List.of(2L), routed.output().stream().map(row -> row[0]).toList());
        assertNull(routed.output().get(0)[2]);
        assertEquals(1L, routed.errors().get(0)[0]);
        // layouts()[1] is the error stream layout, and the error code column is found by its name.
        assertEquals("MISSING_SRID", routed.errors().get(0)[routed.layouts()[1].indexOfValue("error_codes")]);
        final String log = HopLogStore.getAppender().getBuffer().toString();
        assertEquals(1, log.split("Geometry Reproject summary").length - 1);
        // The null geometry row counts as normal and as a null output, and the summary is logged
        // exactly once.
        assertTrue(log.contains("summary: input=2, normal=1, errors=1, nullOutputs=1"));

        final PipelineMeta returnNull = pipeline();
        meta(returnNull).setErrorMode(ReprojectErrorMode.RETURN_NULL);
        // With RETURN_NULL the bad row stays on the output with a null result, and nothing reaches
        // the error stream.
        final Run nulled = run(returnNull, point(0, 1, 2, 0));
        assertNull(nulled.output().get(0)[2]);
        assertTrue(nulled.errors().isEmpty());

        final PipelineMeta fail = pipeline();
        meta(fail).setErrorMode(ReprojectErrorMode.FAIL);
        final Run failed = run(fail, point(0, 1, 2, 0));
        // With FAIL the run records errors and no row reaches the output.
        assertTrue(failed.errorCount() > 0);
        assertTrue(failed.output().isEmpty());

        final PipelineMeta noErrorHop = pipeline();
        noErrorHop.findTransform("Geometry Reproject").getTransformErrorMeta().setEnabled(false);
        // The default mode routes to errors, and with the error hop disabled the run throws even
        // for a valid point, so the mode is checked before any bad row arrives.
        assertThrows(HopException.class, () -> run(noErrorHop, point(2056, 2600000, 1200000, 0)));
    }

    private static PipelineMeta pipeline() throws HopException
    {
        // The example pipeline is read from a path relative to the working directory, and each
        // call yields a fresh copy to edit.
        return new PipelineMeta("examples/geometry-reproject.hpl", new MemoryMetadataProvider(), new Variables());
    }

    private static GeometryReprojectMeta meta(final PipelineMeta pipelineMeta)
    {
        // The transform is found by its step name, and edits to the returned meta change the
        // pipeline that run executes.
        return (GeometryReprojectMeta) pipelineMeta.findTransform("Geometry Reproject").getTransform();
    }

    private static Geometry point(final int srid, final double x, final double y, final double z)
    {
        final Point point = FACTORY.createPoint(new Coordinate(x, y, z));
        point.setSRID(srid);
        return point;
    }

    /**
     * Every run sets TARGET_EPSG to 4326; a null passed among the geometries becomes a row with a
     * null geometry.
     */
    private static Run run(final PipelineMeta pipelineMeta, final Geometry... geometries) throws HopException
    {
        final Variables variables = new Variables();
        variables.setVariable("TARGET_EPSG", "4326");
        return RunGeometryReprojectPipeline.run(pipelineMeta, variables, Arrays.asList(geometries));
    }
}
