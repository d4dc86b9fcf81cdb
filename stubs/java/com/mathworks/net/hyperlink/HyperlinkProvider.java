package com.mathworks.net.hyperlink;

// Stand-in for the installer framework's hyperlink provider (the framework can't be had); the
// console run shows no links.

public interface HyperlinkProvider {
}
