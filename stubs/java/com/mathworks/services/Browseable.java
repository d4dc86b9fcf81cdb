package com.mathworks.services;

/**
 * Stand-in for the maker's com.mathworks.services.Browseable: a node that a tree browser shows.
 */
public interface Browseable {
    Object browseableDisplayObject();

    Object browseableDataObject();

    Browseable browseableParent();

    boolean browseableHasChildren();

    boolean browseableCanHaveChildren();

    int browseableChildCount();

    Browseable browseableChild(int index);

    Browseable[] browseableChildren();

    Browseable[] browseableNChildren(int offset, int n);

    Browseable browseableNextSibling();

    Browseable[] browseableNextNSiblings(int n);

    Browseable browseablePrevSibling();

    Browseable[] browseablePrevNSiblings(int n);

    int browseableChildFetchCount();

    void addBrowseableListener(BrowseableListener listener);

    void removeBrowseableListener(BrowseableListener listener);
}
