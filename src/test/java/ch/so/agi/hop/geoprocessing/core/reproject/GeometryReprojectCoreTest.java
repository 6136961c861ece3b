/*
 * Checks the rules under the transform: how a plan is compiled against an input layout, which
 * settings and EPSG codes are accepted, and which code each bad row fails with.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.hop.geoprocessing.core.ValueMetaGeometry;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Exercises the reprojection core without Hop's engine: compile against a two-field layout (id
 * Integer, geom Geometry), the messages of validateSettings and validateConfiguration, and the row
 * faults of GeometryReprojectRuntime. The helpers build the shared pieces: settings reads geom in
 * GEOMETRY_SRID mode into EPSG:2056, explicit uses EXPLICIT_EPSG with the given codes, and
 * compileError and code return just the message or the ReprojectDataException code that a call
 * throws. Expected messages are compared exactly, so rewording a message in the schema or the
 * service breaks these tests.
 */
class GeometryReprojectCoreTest
{
    @Test
    void compileAppendsOrOverwritesTheOutputFieldOnACopy() throws ReprojectConfigurationException
    {
        final IRowMeta input = input();
        // With "out" absent from the input, compile appends it, so it lands at index 2 after id
        // and geom.
        final CompiledReprojectionPlan appended = GeometryReprojectSchema.compile(input, settings("out", false), "t");
        assertEquals(List.of("id", "geom", "out"), List.of(appended.outputRowMeta().getFieldNames()));
        assertEquals(2, appended.outputIndex());
        // The origin argument "t" is stamped on the new output field.
        assertEquals("t", appended.outputRowMeta().getValueMeta(2).getOrigin());
        // compile works on a clone, so the caller's layout still has its two fields.
        assertEquals(2, input.size());

        // Overwriting "id" replaces field 0 of the output layout with a Geometry field.
        final CompiledReprojectionPlan replaced = GeometryReprojectSchema.compile(input, settings("id", true), "t");
        assertEquals(0, replaced.outputIndex());
        assertEquals(ValueMetaGeometry.TYPE_GEOMETRY, replaced.outputRowMeta().getValueMeta(0).getType());
        // The input layout's field 0 is still Integer, so the replacement touched only the clone.
        assertEquals(ValueMetaInteger.TYPE_INTEGER, input.getValueMeta(0).getType());
    }

    @Test
    void compileRejectsLayoutsThatDoNotFit()
    {
        assertEquals("No input row layout is available", compileError(null, settings("out", false)));
        // "geom" already exists and overwrite is off, so the clash is rejected rather than
        // replaced.
        assertEquals("output_field: field 'geom' already exists; enable overwrite_existing_field to replace it",
            compileError(input(), settings("geom", false)));
        assertEquals("geometry_field: field 'shape' is not in the input", compileError(input(),
            new GeometryReprojectSettings("shape", ReprojectSourceMode.GEOMETRY_SRID, null, "4326", "out", false,
                ReprojectErrorMode.FAIL)));
        // "id" exists but is Integer, so the type check fails, not the missing-field check.
        assertEquals("geometry_field: field 'id' is not a Geometry field", compileError(input(),
            new GeometryReprojectSettings("id", ReprojectSourceMode.GEOMETRY_SRID, null, "4326", "out", false,
                ReprojectErrorMode.FAIL)));
    }

    @Test
    void settingsAndCodesAreChecked()
    {
        // The log sink discards messages; only the validation results matter here.
        final GeoToolsReprojectionService service = new GeoToolsReprojectionService(message -> { });
        // "-4326" parses but is not positive, so epsgCode rejects it before any lookup.
        assertEquals("target_epsg: '-4326' is not a positive integer EPSG code", assertThrows(
            ReprojectConfigurationException.class, () -> GeometryReprojectSchema.validateSettings(explicit("2056", "-4326"))).getMessage());
        // A null source in explicit mode appears as 'null' in the message, as string concatenation
        // renders it.
        assertEquals("source_epsg: 'null' is not a positive integer EPSG code", assertThrows(
            ReprojectConfigurationException.class, () -> GeometryReprojectSchema.validateSettings(explicit(null, "4326"))).getMessage());
        // 99999 passes the positive-integer check, but crs finds no such code, so the service
        // rejects it and the schema does not.
        assertEquals("target_epsg: EPSG:99999 is not a known horizontal coordinate reference system", assertThrows(
            ReprojectConfigurationException.class, () -> service.validateConfiguration(explicit("2056", "99999"))).getMessage());
        // The target is valid here, so the message comes from the source check.
        assertEquals("source_epsg: EPSG:5728 is not a known horizontal coordinate reference system", assertThrows(
            ReprojectConfigurationException.class, () -> service.validateConfiguration(explicit("5728", "4326"))).getMessage());
    }

    @Test
    void badRowsFailWithTheirCodeAndTransformsAreBuiltOncePerPair() throws Exception
    {
        final List<String> log = new ArrayList<>();
        final GeometryReprojectRuntime runtime = new GeometryReprojectRuntime(
            GeometryReprojectSchema.compile(input(), settings("out", false), "t"), new GeoToolsReprojectionService(log::add));
        // A String in the geometry slot fails with NOT_A_GEOMETRY before any SRID is read.
        assertEquals(ReprojectDataException.Code.NOT_A_GEOMETRY, code(runtime, "POINT (1 2)"));
        // SRID 0 counts as missing, since reproject needs a positive source in GEOMETRY_SRID mode.
        assertEquals(ReprojectDataException.Code.MISSING_SRID, code(runtime, point(0, 1, 2)));
        // 99999 fails in transformFor before anything is cached or logged for it.
        assertEquals(ReprojectDataException.Code.UNKNOWN_SRID, code(runtime, point(99999, 1, 2)));
        // The pair 4326 -> 2056 is built, cached and logged here, and the y of 200 then fails in
        // the filter.
        assertEquals(ReprojectDataException.Code.TRANSFORM_FAILED, code(runtime, point(4326, 7, 200)));
        runtime.reproject(new Object[] {1L, point(4326, 7, 47)});
        // Two calls used EPSG:4326 -> EPSG:2056, yet only one log line appears, which shows the
        // cache at work.
        assertEquals(List.of("Geometry Reproject built the transform EPSG:4326 -> EPSG:2056"), log);
        // Hop's row arrays can be longer than their layout.
        final Object[] output = runtime.nullOutput(new Object[] {1L, point(4326, 7, 47), null, null});
        // The four-element input array is cut to the three fields of the output layout.
        assertEquals(3, output.length);
        assertNull(output[2]);
        // A null geometry skips the service and yields the row with a null result at index 2.
        assertArrayEquals(new Object[] {1L, null, null}, runtime.reproject(new Object[] {1L, null}));
    }

    private static GeometryReprojectSettings settings(final String outputField, final boolean overwrite)
    {
        // Reads "geom" with its own SRID into EPSG:2056 and fails on errors; only the output field
        // and the overwrite flag vary.
        return new GeometryReprojectSettings("geom", ReprojectSourceMode.GEOMETRY_SRID, null, "2056", outputField,
            overwrite, ReprojectErrorMode.FAIL);
    }

    private static GeometryReprojectSettings explicit(final String sourceEpsg, final String targetEpsg)
    {
        return new GeometryReprojectSettings("geom", ReprojectSourceMode.EXPLICIT_EPSG, sourceEpsg, targetEpsg, "out",
            false, ReprojectErrorMode.FAIL);
    }

    private static IRowMeta input()
    {
        final IRowMeta input = new RowMeta();
        input.addValueMeta(new ValueMetaInteger("id"));
        input.addValueMeta(new ValueMetaGeometry("geom"));
        return input;
    }

    private static Geometry point(final int srid, final double x, final double y)
    {
        // Builds a point with the given SRID; the runtime treats 0 as no SRID.
        final Geometry point = new GeometryFactory().createPoint(new Coordinate(x, y));
        point.setSRID(srid);
        return point;
    }

    private static String compileError(final IRowMeta input, final GeometryReprojectSettings settings)
    {
        return assertThrows(ReprojectConfigurationException.class,
            () -> GeometryReprojectSchema.compile(input, settings, "t")).getMessage();
    }

    private static ReprojectDataException.Code code(final GeometryReprojectRuntime runtime, final Object value)
    {
        return assertThrows(ReprojectDataException.class, () -> runtime.reproject(new Object[] {1L, value})).code();
    }
}
