package com.mathworks.install.service;

// Stand-in for the installer framework's service factory (the framework can't be had); the
// console run offers no services.

public interface ServiceFactory {
}
