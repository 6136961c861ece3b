/*
 * The settings joined to one input row layout: where the geometry is read, where the result is
 * written, and the layout of the rows that leave the transform.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import org.apache.hop.core.row.IRowMeta;

public record CompiledReprojectionPlan(
    GeometryReprojectSettings settings,
    int geometryIndex,
    int outputIndex,
    IRowMeta outputRowMeta)
{
}
