/*
 * Maps each resource constant to a bundle key for each architecture. getString looks up the key
 * for the running architecture and formats it with the given arguments through one shared
 * retriever. Single-key constants use the same key everywhere, while the note constants list one
 * key per architecture.
 */
package com.mathworks.mcrinstaller;

import com.mathworks.instutil.Arch;
import com.mathworks.instutil.PlatformImpl;
import com.mathworks.wizard.ResourceRetriever;
import com.mathworks.wizard.ResourceRetrieverImpl;

import java.util.EnumMap;
import java.util.Map;

public enum MCRResourceKeys {

    PRODUCT_NAME("product.name"),
    RELEASE_NUM("release.num"),
    MCR_VERSION("mcr.version"),
    DOT_NET_BUILDER_MCR_WARNING("mcr.netbuilder.warning"),
    MCR_LICENSE_AGREEMENT("mcr.license.agreement"),
    MCR_NOTE1(
            "win32.readme1.txt",
            "win64.readme1.txt",
            "maci64.readme1.txt",
            "glnx86.readme1.txt",
            "glnxa64.readme1.txt"),
    MCR_NOTE1_COMMAND(
            "win32.readme1.cmd",
            "win64.readme1.cmd",
            "maci64.readme1.cmd",
            "glnx86.readme1.cmd",
            "glnxa64.readme1.cmd"),
    MCR_NOTE2(
            "win32.readme2.txt",
            "win64.readme2.txt",
            "maci64.readme2.txt",
            "glnx86.readme2.txt",
            "glnxa64.readme2.txt"),
    MCR_NOTE2_COMMAND(
            "win32.readme2.cmd",
            "win64.readme2.cmd",
            "maci64.readme2.cmd",
            "glnx86.readme2.cmd",
            "glnxa64.readme2.cmd");
    
    /**
     * Enum constants are built before these statics are set, so the constructors must not touch
     * them; only getString does.
     */
    private static final PlatformImpl PLATFORM = new PlatformImpl();
    private static final String[] BASENAMES = {"com.mathworks.mcrinstaller.resources.RES_MCRinstaller"};
    private static final ResourceRetriever RETRIEVER = new ResourceRetrieverImpl(BASENAMES);

    /**
     * Each constructor path fills the entries for all five listed architectures.
     */
    private Map<Arch, String> resourceKeyMap = new EnumMap<Arch, String>(Arch.class);

    MCRResourceKeys(String key) {
        this(key, key, key);
        for (Arch arch : Arch.values()) {
            resourceKeyMap.put(arch, key);
        }
    }

    MCRResourceKeys(String win, String mac, String linux) {
        // The Windows key serves both Windows architectures and the Linux key serves both Linux
        // architectures.
        this(win, win, mac, linux, linux);
    }
    
    MCRResourceKeys(String win32, String win64, String mac, String linux32, String linux64) {
        resourceKeyMap.put(Arch.WIN32, win32);
        resourceKeyMap.put(Arch.WIN64, win64);
        resourceKeyMap.put(Arch.MACI64, mac);
        resourceKeyMap.put(Arch.GLNX86, linux32);
        resourceKeyMap.put(Arch.GLNXA64, linux64);
    }
    
    public String getString(Object... args) {
        return RETRIEVER.getResource(getResourceKeyForArch(PLATFORM.getArch()), args);
    }

    String getResourceKeyForArch(Arch arch) {
        // Returns null for an Arch value that no constructor put into the map.
        return resourceKeyMap.get(arch);
    }
}
