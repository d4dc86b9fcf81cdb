package com.mathworks.install;

// Stand-in for the installer framework's installer (the framework can't be had): it keeps the
// products selected for this run and the record of the products installed in a folder (the file
// installed_products.txt, one product number a line).

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Installer {

    private static final String RECORD = "installed_products.txt";

    private AvailableProduct[] selectedProducts = new AvailableProduct[0];

    public void setSelectedProducts(final AvailableProduct[] products) {
        selectedProducts = products.clone();
    }

    public AvailableProduct[] getSelectedProductsAlreadyInstalled(final File folder) {
        final Set<String> installed = readRecord(folder);
        final List<AvailableProduct> result = new ArrayList<>();
        for (AvailableProduct product : selectedProducts) {
            if (installed.contains(Integer.toString(product.getProductNumber()))) {
                result.add(product);
            }
        }
        return result.toArray(new AvailableProduct[0]);
    }

    public void recordInstalled(final File folder, final Product[] products) throws IOException {
        final Set<String> installed = readRecord(folder);
        for (Product product : products) {
            installed.add(Integer.toString(product.getProductNumber()));
        }
        FileUtils.writeLines(new File(folder, RECORD), StandardCharsets.UTF_8.name(), installed);
    }

    private static Set<String> readRecord(final File folder) {
        final File record = new File(folder, RECORD);
        try {
            return record.isFile() ? new LinkedHashSet<>(FileUtils.readLines(record, StandardCharsets.UTF_8))
                    : new LinkedHashSet<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
