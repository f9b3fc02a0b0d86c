package com.evderex.mobile.tokens;

import java.util.Map;

/**
 * State a proxy-mode operation carries from its create step to its update and finalize steps.
 */
public class DYContext {
    private final Map<String, Object> context;

    public DYContext(Map<String, Object> context) {
        this.context = context;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
