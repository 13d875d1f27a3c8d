/*
 * Contract for a no-argument callback that FeaturesManager runs by id.
 */
package com.evdevel.ui.features;

public interface FeatureAction
{

    public void execute();
}
