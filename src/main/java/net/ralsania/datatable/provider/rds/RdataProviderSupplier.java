package net.ralsania.datatable.provider.rds;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Registers the three R file kinds (.rdata, .rda, .rds) and hands out a fresh RdataTableProvider
 * for any URI or file info the base class accepts.
 */
public class RdataProviderSupplier extends AbstractProviderSupplier {
    // Persistent file info identifiers
    private static final String ID_FI_RDATA = "7afdf277-876a-433d-b5b8-c9a59d8548a3";
    private static final String ID_FI_RDA   = "9bd9c459-59d8-45b0-bcc7-a56981bdb4b0";
    private static final String ID_FI_RDS   = "cf75fdac-ffe3-4d16-87ad-a6166913696a";

    /**
     * .rdata file info for R workspace data files (multiple objects).
     */
    public static final FileInfo FI_RDATA = FileInfo.createFor("rdata", "R Workspace Data", ID_FI_RDATA);
    /**
     * .rda file info for R workspace data files (multiple objects).
     */
    public static final FileInfo FI_RDA = FileInfo.createFor("rda", "R Workspace Data", ID_FI_RDA);
    /**
     * .rds file info for R Data Set (single object).
     */
    public static final FileInfo FI_RDS = FileInfo.createFor("rds", "R Data Set", ID_FI_RDS);

    public static final List<FileInfo> FIS = List.of(FI_RDATA, FI_RDA, FI_RDS);

    public RdataProviderSupplier() {
        super(FIS);
    }

    @Override
    public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // A new provider is created per request, so no progress listeners or state are shared
        // between loads.
        if (canProvideFor(aUri, aFileInfo)) {
            return new RdataTableProvider();
        }
        // Null signals that this supplier does not handle the given file.
        return null;
    }

}
