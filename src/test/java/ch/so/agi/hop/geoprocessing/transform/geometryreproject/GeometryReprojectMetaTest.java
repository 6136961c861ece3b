/*
 * Checks the transform's metadata as Hop calls it: toSettings with variables, getFields for the
 * output layout, check's one remark, and the settings saved to and loaded from pipeline XML.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.hop.geoprocessing.core.ValueMetaGeometry;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSettings;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectConfigurationException;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectErrorMode;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectSourceMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.exception.HopTransformException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.core.xml.XmlHandler;
import org.apache.hop.pipeline.transform.TransformMeta;
import org.junit.jupiter.api.Test;

class GeometryReprojectMetaTest
{
    @Test
    void toSettingsResolvesVariablesAndReportsUnresolvedOnesLast() throws ReprojectConfigurationException
    {
        final Variables variables = new Variables();
        variables.setVariable("T", "2056");
        // EMPTY is defined but blank, which is needed to reach the "resolved value is empty" case
        // below.
        variables.setVariable("EMPTY", "");
        final GeometryReprojectMeta meta = meta();
        meta.setTargetEpsg("${T}");
        // Besides the three values set by meta(), the expected record shows the defaults: source
        // mode GEOMETRY_SRID, no source code, no overwrite and error mode FAIL.
        assertEquals(new GeometryReprojectSettings("geom", ReprojectSourceMode.GEOMETRY_SRID, null, "2056",
            "out", false, ReprojectErrorMode.FAIL), meta.toSettings(variables));

        // Both the target and the source are now bad, and only the source fault is reported, so an
        // unresolved variable is reported only when nothing else is wrong.
        meta.setTargetEpsg("${UNDEFINED}");
        meta.setSourceMode(ReprojectSourceMode.EXPLICIT_EPSG);
        meta.setSourceEpsg("abc");
        assertEquals("source_epsg: 'abc' is not a positive integer EPSG code", message(meta, variables));
        meta.setSourceEpsg("21781");
        // With the source fixed, the unresolved target is thrown as DeferredVariableException; the
        // next line's message helper accepts it too, so it is a ReprojectConfigurationException.
        assertThrows(GeometryReprojectMeta.DeferredVariableException.class, () -> meta.toSettings(variables));
        assertEquals("target_epsg: unresolved variable in '${UNDEFINED}'", message(meta, variables));

        // A value that is only a blank counts as empty before any variable is resolved.
        meta.setOutputField(" ");
        assertEquals("output_field: a non-empty value is required", message(meta, variables));
        meta.setOutputField("${EMPTY}");
        assertEquals("output_field: resolved value is empty", message(meta, variables));
        // The output field still resolves empty, yet the version message comes out, so the version
        // is checked before the fields.
        meta.setConfigurationVersion(2);
        assertEquals("Unsupported configuration version: 2", message(meta, variables));
    }

    @Test
    void getFieldsAppendsTheOutputFieldOrFails() throws HopTransformException
    {
        final IRowMeta row = input();
        // getFields appends the output field to the given row in place and stamps the transform
        // name as its origin.
        meta().getFields(row, "reproject", null, null, new Variables(), null);
        assertEquals(List.of("id", "geom", "out"), List.of(row.getFieldNames()));
        assertEquals("reproject", row.getValueMeta(2).getOrigin());

        final GeometryReprojectMeta unresolved = meta();
        // "${OUT}" is undefined, so no output name can be known and getFields fails instead of
        // adding a field.
        unresolved.setOutputField("${OUT}");
        assertThrows(HopTransformException.class,
            () -> unresolved.getFields(input(), "reproject", null, null, new Variables(), null));
    }

    @Test
    void checkAddsOneRemark()
    {
        final GeometryReprojectMeta meta = meta();
        final TransformMeta transformMeta = new TransformMeta("reproject", meta);
        final List<ICheckResult> remarks = new ArrayList<>();
        // Each check call adds exactly one remark: OK here with the default FAIL mode.
        meta.check(remarks, null, transformMeta, input(), null, null, null, new Variables(), null);
        meta.setErrorMode(ReprojectErrorMode.ROUTE_TO_ERROR);
        // This TransformMeta has no error connection, so ROUTE_TO_ERROR gives an ERROR remark.
        meta.check(remarks, null, transformMeta, input(), null, null, null, new Variables(), null);
        assertEquals(List.of(ICheckResult.TYPE_RESULT_OK, ICheckResult.TYPE_RESULT_ERROR),
            remarks.stream().map(ICheckResult::getType).toList());
        assertEquals("ROUTE_TO_ERROR requires an enabled Hop error connection with a target transform",
            remarks.get(1).getText());
    }

    @Test
    void xmlRoundTripKeepsEveryProperty() throws HopException, ReprojectConfigurationException
    {
        final GeometryReprojectMeta saved = meta();
        saved.setSourceMode(ReprojectSourceMode.EXPLICIT_EPSG);
        saved.setSourceEpsg("2056");
        saved.setOverwriteExistingField(true);
        saved.setErrorMode(ReprojectErrorMode.RETURN_NULL);
        final GeometryReprojectMeta loaded = new GeometryReprojectMeta();
        // getXml gives only the inner elements, so they are wrapped in a transform node before
        // loadXml reads them.
        loaded.loadXml(XmlHandler.loadXmlString("<transform>" + saved.getXml() + "</transform>", "transform"), null);
        // Null variables are enough here because no saved value holds a variable; the version is
        // compared apart because the settings record does not include it.
        assertEquals(saved.toSettings(null), loaded.toSettings(null));
        assertEquals(saved.getConfigurationVersion(), loaded.getConfigurationVersion());
    }

    private static GeometryReprojectMeta meta()
    {
        final GeometryReprojectMeta meta = new GeometryReprojectMeta();
        meta.setGeometryField("geom");
        meta.setTargetEpsg("4326");
        meta.setOutputField("out");
        return meta;
    }

    private static IRowMeta input()
    {
        final IRowMeta row = new RowMeta();
        row.addValueMeta(new ValueMetaInteger("id"));
        row.addValueMeta(new ValueMetaGeometry("geom"));
        return row;
    }

    /**
     * assertThrows also passes for a subclass, so a DeferredVariableException yields its message
     * here too.
     */
    private static String message(final GeometryReprojectMeta meta, final Variables variables)
    {
        return assertThrows(ReprojectConfigurationException.class, () -> meta.toSettings(variables)).getMessage();
    }
}
