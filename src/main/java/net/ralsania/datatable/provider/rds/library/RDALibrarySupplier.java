package net.ralsania.datatable.provider.rds.library;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.rds.RdataProviderSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Registers the R workspace file kinds (.rdata, .rda), which hold several objects, and hands out a
 * fresh RDALibraryProvider for any URI or file info the base class accepts.
 */
public class RDALibrarySupplier extends AbstractLibrarySupplier {

    /**
     * .rds is left out, because an .rds holds one object and so cannot be a library.
     */
    public static final List<FileInfo> FIS = List.of(RdataProviderSupplier.FI_RDATA, RdataProviderSupplier.FI_RDA);

    public RDALibrarySupplier() {
        super(FIS);
    }

    @Override
    public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // The base class decides by extension or file info. Each accepted call gets a new
        // provider.
        if (canProvideFor(aUri, aFileInfo)) {
            return new RDALibraryProvider();
        }
        // Null signals that this supplier does not handle the given file.
        return null;
    }

}
