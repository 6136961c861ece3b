/*
 * Where the source coordinate system of a geometry comes from: the SRID that each geometry
 * carries, or one explicit EPSG code from the settings that overrides it.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public enum ReprojectSourceMode
{
    GEOMETRY_SRID,
    EXPLICIT_EPSG
}
