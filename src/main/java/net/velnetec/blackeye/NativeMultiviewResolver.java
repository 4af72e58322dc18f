/*
 * Media3 resolver that passes each DataSpec to NativeMultiview.resolve together with the enabled
 * flag fixed at construction.
 */
package net.velnetec.blackeye;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;

import java.io.IOException;

public final class NativeMultiviewResolver implements ResolvingDataSource.Resolver {
    public final boolean enabled;

    public NativeMultiviewResolver(boolean enabled) { this.enabled = enabled; }

    @Override public final DataSpec resolveDataSpec(DataSpec spec) throws IOException {
        return NativeMultiview.resolve(enabled, spec);
    }
}
