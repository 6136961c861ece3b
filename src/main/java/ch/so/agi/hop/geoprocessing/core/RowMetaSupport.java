/*
 * Reads field names out of a Hop row layout, for the dialogs' field choices.
 */
package ch.so.agi.hop.geoprocessing.core;

import java.util.List;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;

public final class RowMetaSupport
{
    private RowMetaSupport()
    {
    }

    /**
     * The names of the fields of type Geometry, in their order.
     */
    public static List<String> geometryFieldNames(final IRowMeta rowMeta)
    {
        return rowMeta.getValueMetaList().stream()
            .filter(valueMeta -> valueMeta.getType() == ValueMetaGeometry.TYPE_GEOMETRY)
            .map(IValueMeta::getName)
            .toList();
    }

    public static List<String> fieldNames(final IRowMeta rowMeta)
    {
        return List.of(rowMeta.getFieldNames());
    }
}
