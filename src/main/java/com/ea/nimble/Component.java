package com.ea.nimble;

/**
 * A Nimble component, found by its id through ApplicationLifecycle.getComponent.
 */
public abstract class Component {
    public abstract String getComponentId();

    // Reads back the state the component persisted. Runs once, when the component is created.
    public abstract void restore();
}
