/*
 * The native geometry value type that the geoprocessing transforms read and write: a Hop value
 * meta plugin whose values are JTS geometries carrying their SRID. It lets a pipeline declare a
 * field of type Geometry and lets Hop show the values as WKT.
 */
package ch.so.agi.hop.geoprocessing.core;

import org.apache.hop.core.row.value.ValueMetaBase;
import org.apache.hop.core.row.value.ValueMetaPlugin;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;

@ValueMetaPlugin(
    id = "91",
    name = "Geometry",
    description = "A geometry with its SRID",
    classLoaderGroup = "sogeo-geometry")
public class ValueMetaGeometry extends ValueMetaBase
{
    /**
     * The type id, which none of Hop's own value types uses.
     */
    public static final int TYPE_GEOMETRY = 91;

    public ValueMetaGeometry()
    {
        this(null);
    }

    public ValueMetaGeometry(final String name)
    {
        super(name, TYPE_GEOMETRY);
    }

    @Override
    public Class<?> getNativeDataTypeClass()
    {
        return Geometry.class;
    }

    /**
     * The WKT text with Z and M where the geometry has them.
     */
    @Override
    public String getString(final Object object)
    {
        return object == null ? null : new WKTWriter(4).write((Geometry) object);
    }
}
