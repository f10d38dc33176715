package com.zenlafen.apps.common.monitor.model;

import java.util.List;

/**
 * What the monitor reports of the cloud's instances: instance, root, engine, domain, context.
 */
public class InstanceStatus
{
    private List<InstanceNode> instanceNodes;

    public List<InstanceNode> getInstanceNodes()
    {
        return instanceNodes;
    }
}
