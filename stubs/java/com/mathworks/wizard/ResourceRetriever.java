package com.mathworks.wizard;

// Stand-in for the installer framework's resource lookup (the framework can't be had).

public interface ResourceRetriever {
    String getResource(String key, Object... args);
}
