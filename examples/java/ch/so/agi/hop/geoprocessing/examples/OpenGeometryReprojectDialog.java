/*
 * Opens GeometryReprojectDialog on the "Geometry Reproject" transform of a pipeline file, doing
 * Hop GUI's part and no more, with the stand-ins in stubs/ for Hop GUI's desktop classes. After the
 * dialog closes it prints what open returned and, unless the dialog was cancelled, the transform's
 * settings as Hop saves them.
 */
package ch.so.agi.hop.geoprocessing.examples;

import ch.so.agi.hop.geoprocessing.transform.geometryreproject.GeometryReprojectDialog;
import ch.so.agi.hop.geoprocessing.transform.geometryreproject.GeometryReprojectMeta;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.metadata.serializer.memory.MemoryMetadataProvider;
import org.apache.hop.pipeline.PipelineMeta;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class OpenGeometryReprojectDialog
{
    private OpenGeometryReprojectDialog()
    {
    }

    public static void main(final String[] args) throws Exception
    {
        HopEnvironment.init();
        final Display display = new Display();
        // Like Hop GUI, variables start from the system properties, e.g. -DTARGET_EPSG=4326.
        final IVariables variables = Variables.getADefaultVariableSpace();
        final PipelineMeta pipelineMeta = new PipelineMeta(args[0], new MemoryMetadataProvider(), variables);
        final GeometryReprojectMeta meta = (GeometryReprojectMeta) pipelineMeta
            .findTransform(RunGeometryReprojectPipeline.TRANSFORM).getTransform();
        final String result = new GeometryReprojectDialog(new Shell(display), variables, meta, pipelineMeta).open();
        System.out.println("open returned: " + result);
        System.out.println(result == null ? "Cancelled: nothing changed." : meta.getXml());
        display.dispose();
    }
}
