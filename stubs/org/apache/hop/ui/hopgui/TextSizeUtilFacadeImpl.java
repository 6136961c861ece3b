/*
 * Stand-in for Hop GUI's desktop TextSizeUtilFacadeImpl (Hop's RCP part, not served by the
 * reachable registries), which hop-ui loads by name. It measures text with an SWT GC on the
 * current display. Only on the examples' classpath.
 */
package org.apache.hop.ui.hopgui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class TextSizeUtilFacadeImpl extends TextSizeUtilFacade
{
    @Override
    Point textExtentInternal(final String text)
    {
        final GC gc = new GC(Display.getDefault());
        try
        {
            return gc.textExtent(text);
        }
        finally
        {
            gc.dispose();
        }
    }
}
