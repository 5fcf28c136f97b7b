/*
 * Describes a vector tile source whose tile and JSON URLs point at localhost on the given port,
 * backed by an mbtiles file inside an installed bundle. The private constructor picks the source
 * depending on whether the datasource names an mbtiles file. The public constructor builds the
 * digital print from the datasource id and bundle id and then stores the install path. start later
 * resolves the local file path and then defers to the base class start.
 */
package com.zaltavik.shared.basics

import com.zaltavik.mapengine.source.VectorSource
import com.zaltavik.models.basics.DigitalPrint
import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.map.handler.SynchronousHandler

class VectorHandler : SynchronousHandler<VectorSource>
{

    override val source: VectorSource
    override val digitalPrint: DigitalPrint
    /**
     * Assigned by the public constructor after the private one returns, and read only in
     * launchLocalDatabaseService.
     */
    private lateinit var bundlesInstallationPath:String
    var filePath: String? = null
        private set
    val sourceLayers: List<String>

    private constructor(
        datasource: Datasource,
		digitalPrint: DigitalPrint,
		sourceLayers: List<String>,
        localHttpServerPort: Int)
    : super(datasource)
    {
        this.source = if (datasource.mbtilesFileName != null)
                this.createURIsForLocalDatabaseService(localHttpServerPort)
            else
                this.createURIsForOnlineDatabaseService(datasource)

        this.digitalPrint = digitalPrint

        this.sourceLayers = sourceLayers
    }

    constructor(
		datasource: Datasource,
		mapBundleId: String?,
		bundlesInstallationPath: String,
		sourceLayers: List<String>,
		localHttpServerPort:Int)
    : this(
            datasource,
            DigitalPrint.newBuilder(datasource.id)
                    .setMapBundleId(mapBundleId)
                    .build(),
            sourceLayers,
            localHttpServerPort
    )
    {
        this.bundlesInstallationPath = bundlesInstallationPath
    }

    override fun start():Boolean
    {
        // The && short-circuits, so super.start runs only when the launch step returns true.
        return (if (datasource.mbtilesFileName != null)
                this.launchLocalDatabaseService()
            else
                this.launchOnlineDatabaseService())
            && super.start()
    }

    private fun createURIsForLocalDatabaseService(localHttpServerPort: Int): VectorSource
    {
        val escapedDatasourceId = datasource.id.replace(" ", "_")
        val vectorTilesTemplate = "http://localhost:" + localHttpServerPort + "/vector_source_" + escapedDatasourceId + "/{z}/{x}/{y}"
        val vectorTileJSonTemplate = "http://localhost:" + localHttpServerPort + "/vector_json_" + escapedDatasourceId

        return VectorSource(datasource.id, vectorTilesTemplate, vectorTileJSonTemplate)
    }

    private fun createURIsForOnlineDatabaseService(datasource: Datasource): VectorSource
    {
        //TODO: calculate correctly the uris for the online Service.
        TODO("No yet implemented")
    }

    private fun launchLocalDatabaseService(): Boolean
    {
        // For example, '/bundles', bundle 'b1' and 'roads.mbtiles' give
        // '/bundles/b1/roads.mbtiles'.
        this.filePath = bundlesInstallationPath + "/" + digitalPrint.mapBundleId + "/" + datasource.mbtilesFileName

        return true
    }

    private fun launchOnlineDatabaseService(): Boolean {
        //TODO: Implementation needed.
        return true
    }
}
