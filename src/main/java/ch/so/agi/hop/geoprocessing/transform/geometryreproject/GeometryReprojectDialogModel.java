/*
 * Keeps the dialog's editable copy of the metadata and the upstream row layout, and turns them
 * into a validation message. Inspection errors are checked first, then settings resolution, then a
 * schema compile against the input when one is known. The draft is a clone, so edits reach the
 * real metadata only when commitTo copies them back.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSchema;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSettings;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectConfigurationException;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectSourceMode;

import lombok.SneakyThrows;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.variables.IVariables;

final class GeometryReprojectDialogModel
{
    private final GeometryReprojectMeta draft;
    private IRowMeta inputSchema;
    private String inspectionError;

    /**
     * SneakyThrows lets the checked exception from clone leave the constructor without a throws
     * clause.
     */
    @SneakyThrows
    private GeometryReprojectDialogModel(final GeometryReprojectMeta source)
    {
        draft = (GeometryReprojectMeta) source.clone();
    }

    static GeometryReprojectDialogModel from(final GeometryReprojectMeta source)
    {
        return new GeometryReprojectDialogModel(source);
    }
    GeometryReprojectMeta draft() { return draft; }
    boolean sourceEpsgEnabled() { return draft.getSourceMode() == ReprojectSourceMode.EXPLICIT_EPSG; }
    void inspectInput(final IRowMeta schema)
    {
        // A clone of the schema is kept. A null schema is recorded as an inspection error, which
        // makes every later validate call return that message.
        inputSchema = schema == null ? null : schema.clone();
        inspectionError = schema == null ? "No upstream fields are available for schema validation" : null;
    }
    void inspectionFailed(final String message) { inspectionError = "Unable to inspect upstream fields: " + message; }
    String validate(final IVariables variables)
    {
        if (inspectionError != null) return inspectionError;
        try
        {
            final GeometryReprojectSettings settings = draft.toSettings(variables);
            // Without an input schema, only settings resolution is checked.
            if (inputSchema != null) GeometryReprojectSchema.compile(inputSchema, settings, "Geometry Reproject");
            return null;
        }
        catch (final ReprojectConfigurationException exception) { return exception.getMessage(); }
    }
    boolean hasDeferredVariables(final IVariables variables)
    {
        // An inspection error never counts as deferred, so OK stays blocked while upstream fields
        // are unavailable.
        if (inspectionError != null) return false;
        try
        {
            draft.toSettings(variables);
            return false;
        }
        catch (final GeometryReprojectMeta.DeferredVariableException exception)
        {
            return true;
        }
        catch (final ReprojectConfigurationException exception)
        {
            // Any other configuration failure returns false, so ok shows it as a warning instead
            // of accepting it.
            return false;
        }
    }
    void commitTo(final GeometryReprojectMeta target) { target.copyFrom(draft); }
}
