/*
 * Holds per-copy state for GeometryReproject. Settings and service are set in init, while the
 * plan, runtime and output row layout are built on the first row. The row counters feed the
 * end-of-run summary.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import ch.so.agi.hop.geoprocessing.core.reproject.CompiledReprojectionPlan;
import ch.so.agi.hop.geoprocessing.core.reproject.GeoToolsReprojectionService;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectRuntime;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSettings;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.pipeline.transform.BaseTransformData;

public class GeometryReprojectData extends BaseTransformData
{
    GeometryReprojectSettings settings;
    CompiledReprojectionPlan plan;
    GeoToolsReprojectionService service;
    GeometryReprojectRuntime runtime;
    IRowMeta outputRowMeta;
    /**
     * True once the plan and runtime have been built from the first input row.
     */
    boolean initialized;
    boolean summaryLogged;
    long inputRows;
    long normalRows;
    long errorRows;
    long nullOutputRows;
}
