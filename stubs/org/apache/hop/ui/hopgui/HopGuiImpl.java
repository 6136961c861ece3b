/*
 * Stand-in for Hop GUI's desktop HopGuiImpl (Hop's RCP part, not served by the reachable
 * registries), which hop-ui loads by name. It hands out one HopGui made with its own constructor,
 * so that a transform dialog can be started outside Hop GUI. Only on the examples' classpath.
 */
package org.apache.hop.ui.hopgui;

public class HopGuiImpl implements ISingletonProvider
{
    private HopGui instance;

    @Override
    public synchronized Object getInstanceInternal()
    {
        if (instance == null)
        {
            instance = new HopGui();
        }
        return instance;
    }
}
