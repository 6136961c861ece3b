/*
 * Runs a pipeline file that holds a "Geometry Reproject" transform in Hop's local engine, doing
 * Hop's part and no more. Arguments: the pipeline file, any NAME=VALUE variables, then one geometry
 * per argument as WKT or as EWKT with an SRID=n; prefix. It prints the transform's verify remarks
 * and output fields, injects one row per geometry into "input" (id = its position) and prints each
 * row that reaches "output" and "errors". It exits non-zero when the pipeline ends with errors.
 */
package ch.so.agi.hop.geoprocessing.examples;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.metadata.serializer.memory.MemoryMetadataProvider;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.RowProducer;
import org.apache.hop.pipeline.engines.local.LocalPipelineEngine;
import org.apache.hop.pipeline.transform.RowAdapter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

public final class RunGeometryReprojectPipeline
{
    static final String TRANSFORM = "Geometry Reproject";

    /**
     * The rows that reached "output" and "errors", with their layouts, and the pipeline's error
     * count.
     */
    public record Run(List<Object[]> output, List<Object[]> errors, IRowMeta[] layouts, int errorCount)
    {
    }

    private RunGeometryReprojectPipeline()
    {
    }

    public static void main(final String[] args) throws Exception
    {
        HopEnvironment.init();
        final IVariables variables = new Variables();
        final MemoryMetadataProvider provider = new MemoryMetadataProvider();
        final PipelineMeta pipelineMeta = new PipelineMeta(args[0], provider, variables);
        final List<Geometry> geometries = new ArrayList<>();
        for (int index = 1; index < args.length; index++)
        {
            final String argument = args[index];
            if (!argument.startsWith("SRID=") && argument.matches("[\\w.]+=.*"))
            {
                final int split = argument.indexOf('=');
                variables.setVariable(argument.substring(0, split), argument.substring(split + 1));
                continue;
            }
            final boolean extended = argument.startsWith("SRID=");
            final Geometry geometry = new WKTReader().read(
                extended ? argument.substring(argument.indexOf(';') + 1) : argument);
            if (extended)
            {
                geometry.setSRID(Integer.parseInt(argument.substring(5, argument.indexOf(';'))));
            }
            geometries.add(geometry);
        }
        final List<ICheckResult> remarks = new ArrayList<>();
        pipelineMeta.checkTransforms(remarks, false, null, variables, provider);
        for (final ICheckResult remark : remarks)
        {
            if (remark.getSourceInfo() != null && TRANSFORM.equals(remark.getSourceInfo().getName()))
            {
                System.out.println("Verify: " + remark.getTypeDesc() + ": " + remark.getText());
            }
        }
        System.out.println("Output fields: " + pipelineMeta.getTransformFields(variables, TRANSFORM)
            .getValueMetaList().stream().map(field -> field.getName() + " (" + field.getTypeDesc() + ")").toList());
        final Run run = run(pipelineMeta, variables, geometries);
        print("output", run.layouts()[0], run.output());
        print("errors", run.layouts()[1], run.errors());
        System.exit(run.errorCount() == 0 ? 0 : 1);
    }

    /**
     * Runs the pipeline in Hop's local engine with one row per geometry injected into "input", its
     * id the geometry's position.
     */
    public static Run run(final PipelineMeta pipelineMeta, final IVariables variables, final List<Geometry> geometries)
        throws HopException
    {
        final LocalPipelineEngine pipeline = new LocalPipelineEngine(pipelineMeta, variables, null);
        pipeline.prepareExecution();
        final List<Object[]> output = new ArrayList<>();
        final List<Object[]> errors = new ArrayList<>();
        final IRowMeta[] layouts = new IRowMeta[2];
        collect(pipeline, "output", output, layouts, 0);
        collect(pipeline, "errors", errors, layouts, 1);
        final RowProducer producer = pipeline.addRowProducer("input", 0);
        pipeline.startThreads();
        final IRowMeta input = pipelineMeta.getTransformFields(variables, "input");
        for (int index = 0; index < geometries.size(); index++)
        {
            producer.putRow(input, new Object[] {index + 1L, geometries.get(index)});
        }
        producer.finished();
        pipeline.waitUntilFinished();
        return new Run(output, errors, layouts, pipeline.getErrors());
    }

    private static void collect(
        final LocalPipelineEngine pipeline,
        final String transform,
        final List<Object[]> rows,
        final IRowMeta[] layouts,
        final int layout)
    {
        pipeline.findRunThread(transform).addRowListener(new RowAdapter()
        {
            @Override
            public void rowReadEvent(final IRowMeta rowMeta, final Object[] row)
            {
                layouts[layout] = rowMeta;
                rows.add(row);
            }
        });
    }

    private static void print(final String transform, final IRowMeta rowMeta, final List<Object[]> rows)
        throws HopException
    {
        for (final Object[] row : rows)
        {
            final StringBuilder line = new StringBuilder(transform).append(':');
            for (int index = 0; index < rowMeta.size(); index++)
            {
                line.append(' ').append(rowMeta.getValueMeta(index).getName()).append('=')
                    .append(row[index] instanceof Geometry geometry ? "SRID=" + geometry.getSRID() + ";" : "")
                    .append(rowMeta.getValueMeta(index).getString(row[index]));
            }
            System.out.println(line);
        }
    }
}
