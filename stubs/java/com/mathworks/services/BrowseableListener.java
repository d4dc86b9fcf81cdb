package com.mathworks.services;

import java.util.EventListener;

/**
 * Stand-in for the maker's com.mathworks.services.BrowseableListener: a listener on a Browseable
 * (no callbacks are used).
 */
public interface BrowseableListener extends EventListener {
}
