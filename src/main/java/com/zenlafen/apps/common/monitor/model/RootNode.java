/*
 * A root node only lists the engine nodes it holds.
 */
package com.zenlafen.apps.common.monitor.model;

import java.util.List;

public class RootNode
{
    private List<EngineNode> engineNodes;

    public List<EngineNode> getEngineNodes()
    {
        return engineNodes;
    }
}
