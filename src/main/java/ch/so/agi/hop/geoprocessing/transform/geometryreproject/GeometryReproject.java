/*
 * Runs the reprojection as a Hop transform. init builds settings from the metadata, checks that
 * ROUTE_TO_ERROR has a usable error hop, creates the GeoTools service and resets the counters kept
 * in GeometryReprojectData. The first row compiles a plan from the actual input row layout and
 * builds the runtime, and every row then goes through that runtime. Data errors follow the
 * configured error mode, while integration and schema failures stop the pipeline with a
 * HopException. A count summary is logged exactly once, at end of input or on dispose, whichever
 * comes first.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import ch.so.agi.hop.geoprocessing.core.reproject.GeoToolsReprojectionService;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectRuntime;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSchema;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectConfigurationException;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectDataException;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectErrorMode;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectIntegrationException;

import org.apache.hop.core.exception.HopException;
import org.apache.hop.pipeline.Pipeline;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.BaseTransform;
import org.apache.hop.pipeline.transform.TransformMeta;

public class GeometryReproject extends BaseTransform<GeometryReprojectMeta, GeometryReprojectData>
{
    public GeometryReproject(
        final TransformMeta transformMeta,
        final GeometryReprojectMeta meta,
        final GeometryReprojectData data,
        final int copyNr,
        final PipelineMeta pipelineMeta,
        final Pipeline pipeline)
    {
        super(transformMeta, meta, data, copyNr, pipelineMeta, pipeline);
    }

    @Override
    public boolean init()
    {
        if (!super.init())
        {
            return false;
        }
        try
        {
            // Settings are resolved against this transform's variables. A configuration problem
            // surfaces as ReprojectConfigurationException and makes init return false instead of
            // throwing.
            data.settings = meta.toSettings(this);
            // Checking this at init makes a missing or disabled error hop fail at startup rather
            // than on the first bad row.
            if (data.settings.errorMode() == ReprojectErrorMode.ROUTE_TO_ERROR
                && !GeometryReprojectMeta.hasUsableErrorHop(getTransformMeta()))
            {
                throw new ReprojectConfigurationException(
                    "ROUTE_TO_ERROR requires an enabled Hop error connection with a target transform");
            }
            data.service = new GeoToolsReprojectionService(this::logBasic);
            data.service.validateConfiguration(data.settings);
            // Plan compilation is left to processRow because the input row layout is only known
            // once getRow has returned a row.
            data.initialized = false;
            data.summaryLogged = false;
            data.inputRows = data.normalRows = data.errorRows = data.nullOutputRows = 0L;
            return true;
        }
        catch (final ReprojectConfigurationException | ReprojectIntegrationException exception)
        {
            logError("Unable to initialize Geometry Reproject: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean processRow() throws HopException
    {
        final Object[] row = getRow();
        // A null row means input is exhausted, so the summary is logged before setOutputDone and
        // covers every row seen.
        if (row == null)
        {
            logReprojectionSummary();
            setOutputDone();
            return false;
        }
        // Runs once per transform copy. A compile failure is fatal because no row can be
        // reprojected without a plan.
        if (!data.initialized)
        {
            try
            {
                data.plan = GeometryReprojectSchema.compile(
                    getInputRowMeta(), data.settings, getTransformName());
                data.outputRowMeta = data.plan.outputRowMeta();
                data.runtime = new GeometryReprojectRuntime(data.plan, data.service);
                data.initialized = true;
            }
            catch (final ReprojectConfigurationException exception)
            {
                throw new HopException("Geometry Reproject schema compilation failed", exception);
            }
        }
        // Counted before reprojection so that failing rows are included in the input total.
        data.inputRows += 1L;
        try
        {
            final Object[] output = data.runtime.reproject(row);
            putRow(data.outputRowMeta, output);
            data.normalRows += 1L;
            // A successful reprojection can still leave the output field null, so nullOutputs is
            // tallied separately from errors.
            if (output[data.plan.outputIndex()] == null)
            {
                data.nullOutputRows += 1L;
            }
        }
        catch (final ReprojectDataException exception)
        {
            // Only per-row data failures are recoverable; integration failures below abort the
            // pipeline.
            handleDataError(row, exception);
        }
        catch (final ReprojectIntegrationException exception)
        {
            throw new HopException("Geometry Reproject integration failure", exception);
        }
        return true;
    }

    private void handleDataError(
        final Object[] row, final ReprojectDataException exception) throws HopException
    {
        // Every data failure is counted here whatever the mode, so under RETURN_NULL one failed
        // row raises errors, normal and nullOutputs together.
        data.errorRows += 1L;
        final String field = data.settings.geometryField();
        final String message = "Geometry reprojection failed for field '" + field + "' ("
            + exception.code() + "): " + exception.getMessage();
        switch (data.settings.errorMode())
        {
            case FAIL:
                throw new HopException(message, exception);
            case RETURN_NULL:
                // The row stays in the main stream with a null result, built by the runtime in the
                // output row layout.
                putRow(data.outputRowMeta, data.runtime.nullOutput(row));
                data.normalRows += 1L;
                data.nullOutputRows += 1L;
                return;
            case ROUTE_TO_ERROR:
                // The error hop receives the original input row and input row meta, not the output
                // layout, with an error count of 1, the message, the geometry field name and the
                // error code.
                putError(getInputRowMeta(), row, 1L, message, field, exception.code().toString());
                return;
            default:
                return;
        }
    }

    private void logReprojectionSummary()
    {
        // Both end of input and dispose call this, and the flag keeps the summary to a single
        // line.
        if (!data.summaryLogged)
        {
            data.summaryLogged = true;
            logBasic("Geometry Reproject summary: input=" + data.inputRows
                + ", normal=" + data.normalRows + ", errors=" + data.errorRows
                + ", nullOutputs=" + data.nullOutputRows);
        }
    }

    @Override
    public void dispose()
    {
        logReprojectionSummary();
        // References are cleared only after the summary, which reads nothing but the counters, has
        // been logged.
        data.settings = null;
        data.plan = null;
        data.service = null;
        data.runtime = null;
        data.outputRowMeta = null;
        super.dispose();
    }
}
