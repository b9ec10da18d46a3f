package app.signing

/**
 * Singleton wrapper for [ManifestConfigLoader]
 */
internal object ManifestConfigProvider {

    /**
     * Reading before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var config: ManifestConfigLoader

}
