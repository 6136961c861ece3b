/*
 * The rules of the Geometry Reproject settings. validateSettings checks the modes and EPSG codes,
 * and compile joins them to an input row layout: the geometry field must be a Geometry field, and
 * the output field is appended, or replaces an existing field only when overwriting is allowed.
 * Messages start with the property key they concern.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import ch.so.agi.hop.geoprocessing.core.RowMetaSupport;
import ch.so.agi.hop.geoprocessing.core.ValueMetaGeometry;

import org.apache.hop.core.row.IRowMeta;

public final class GeometryReprojectSchema
{
    private GeometryReprojectSchema()
    {
    }

    public static void validateSettings(final GeometryReprojectSettings settings)
        throws ReprojectConfigurationException
    {
        if (settings.sourceMode() == null)
        {
            throw new ReprojectConfigurationException("source_mode: a mode is required");
        }
        if (settings.errorMode() == null)
        {
            throw new ReprojectConfigurationException("error_mode: a mode is required");
        }
        if (settings.sourceMode() == ReprojectSourceMode.EXPLICIT_EPSG)
        {
            epsgCode("source_epsg", settings.sourceEpsg());
        }
        epsgCode("target_epsg", settings.targetEpsg());
    }

    /**
     * Reads an EPSG code, which must be a positive integer such as 2056.
     */
    public static int epsgCode(final String property, final String value)
        throws ReprojectConfigurationException
    {
        try
        {
            final int code = Integer.parseInt(value == null ? "" : value.trim());
            if (code > 0)
            {
                return code;
            }
        }
        catch (final NumberFormatException exception)
        {
            // Reported below with the same message as a code that is not positive.
        }
        throw new ReprojectConfigurationException(
            property + ": '" + value + "' is not a positive integer EPSG code");
    }

    public static CompiledReprojectionPlan compile(
        final IRowMeta input, final GeometryReprojectSettings settings, final String origin)
        throws ReprojectConfigurationException
    {
        if (input == null)
        {
            throw new ReprojectConfigurationException("No input row layout is available");
        }
        final String geometryField = settings.geometryField();
        final int geometryIndex = input.indexOfValue(geometryField);
        if (geometryIndex < 0)
        {
            throw new ReprojectConfigurationException(
                "geometry_field: field '" + geometryField + "' is not in the input");
        }
        if (!RowMetaSupport.geometryFieldNames(input).contains(geometryField))
        {
            throw new ReprojectConfigurationException(
                "geometry_field: field '" + geometryField + "' is not a Geometry field");
        }
        final IRowMeta output = input.clone();
        final ValueMetaGeometry outputMeta = new ValueMetaGeometry(settings.outputField());
        outputMeta.setOrigin(origin);
        int outputIndex = output.indexOfValue(settings.outputField());
        if (outputIndex < 0)
        {
            output.addValueMeta(outputMeta);
            outputIndex = output.size() - 1;
        }
        else if (settings.overwriteExistingField())
        {
            output.setValueMeta(outputIndex, outputMeta);
        }
        else
        {
            throw new ReprojectConfigurationException("output_field: field '" + settings.outputField()
                + "' already exists; enable overwrite_existing_field to replace it");
        }
        return new CompiledReprojectionPlan(settings, geometryIndex, outputIndex, output);
    }
}
