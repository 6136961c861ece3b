/*
 * Stand-in for Hop GUI's desktop GuiResourceImpl (Hop's RCP part, not served by the reachable
 * registries), which hop-ui loads by name. It hands out one GuiResource made with its own
 * constructor, so that a transform dialog can be started outside Hop GUI. Only on the examples'
 * classpath.
 */
package org.apache.hop.ui.core.gui;

import org.apache.hop.ui.hopgui.ISingletonProvider;

public class GuiResourceImpl implements ISingletonProvider
{
    private GuiResource instance;

    @Override
    public synchronized Object getInstanceInternal()
    {
        if (instance == null)
        {
            instance = new GuiResource();
        }
        return instance;
    }
}
