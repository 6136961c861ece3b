/*
 * The resolved settings of one Geometry Reproject transform, as GeometryReprojectMeta.toSettings
 * builds them. sourceEpsg is null unless sourceMode is EXPLICIT_EPSG.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public record GeometryReprojectSettings(
    String geometryField,
    ReprojectSourceMode sourceMode,
    String sourceEpsg,
    String targetEpsg,
    String outputField,
    boolean overwriteExistingField,
    ReprojectErrorMode errorMode)
{
}
