/*
 * Checks the dialog's job without a display, through the model behind it: the validation line,
 * which faults count as only deferred variables, and that edits reach the metadata through commitTo
 * alone.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.hop.geoprocessing.core.ValueMetaGeometry;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.variables.Variables;
import org.junit.jupiter.api.Test;

class GeometryReprojectDialogModelTest
{
    @Test
    void validatesTheDraftAgainstTheInspectedInput()
    {
        // The helper sets only the geometry field and the target code, so every other draft
        // property keeps the constructor's default.
        final GeometryReprojectDialogModel model = GeometryReprojectDialogModel.from(meta());
        final IRowMeta input = new RowMeta();
        input.addValueMeta(new ValueMetaGeometry("geom"));
        // inspectInput stores the upstream layout, and validate checks the draft's field names
        // against it; "geom" is present, so validate returns null, meaning no fault.
        model.inspectInput(input);
        assertNull(model.validate(new Variables()));
        // "shape" is absent from the inspected layout, so validate now reports a geometry_field
        // fault.
        model.draft().setGeometryField("shape");
        assertEquals("geometry_field: field 'shape' is not in the input", model.validate(new Variables()));
        // After inspectionFailed, validate returns the inspection message even though the missing
        // field is still in the draft, so the inspection fault wins.
        model.inspectionFailed("no pipeline");
        assertEquals("Unable to inspect upstream fields: no pipeline", model.validate(new Variables()));
    }

    @Test
    void onlyAnUndefinedVariableCountsAsDeferred()
    {
        final GeometryReprojectDialogModel model = GeometryReprojectDialogModel.from(meta());
        assertFalse(model.hasDeferredVariables(new Variables()));
        // The empty Variables leave "${TARGET}" undefined, so the draft has a deferred variable.
        model.draft().setTargetEpsg("${TARGET}");
        assertTrue(model.hasDeferredVariables(new Variables()));
        // An empty output field is a real fault, and with it hasDeferredVariables turns false
        // although "${TARGET}" is still undefined, so any other fault outweighs a deferred one.
        model.draft().setOutputField("");
        assertFalse(model.hasDeferredVariables(new Variables()));
    }

    @Test
    void editsReachTheMetadataOnlyThroughCommit()
    {
        final GeometryReprojectMeta meta = meta();
        final GeometryReprojectDialogModel model = GeometryReprojectDialogModel.from(meta);
        model.draft().setTargetEpsg("2056");
        // The draft edit has not touched the metadata, so the draft is held apart from the meta it
        // was built from.
        assertEquals("4326", meta.getTargetEpsg());
        model.commitTo(meta);
        assertEquals("2056", meta.getTargetEpsg());
    }

    private static GeometryReprojectMeta meta()
    {
        final GeometryReprojectMeta meta = new GeometryReprojectMeta();
        meta.setGeometryField("geom");
        meta.setTargetEpsg("4326");
        return meta;
    }
}
