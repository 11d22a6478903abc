package com.dalnetra.app

/**
 * The Firebase project values the app needs at runtime ([projectId] / [appId] / [apiKey]),
 * plus the OAuth [webClientId] used by Google Sign-In, parsed out of a `google-services.json`.
 */
data class FirebaseConfig(
    val projectId: String,
    val projectNumber: String,
    val storageBucket: String?,
    val appId: String,
    val apiKey: String,
    val webClientId: String,
) {
    /** True iff [projectId], [appId], [apiKey] and [webClientId] are all non-blank. */
    val configured: Boolean
        get() = projectId.isNotBlank() && appId.isNotBlank() && apiKey.isNotBlank() && webClientId.isNotBlank()

    companion object {
        /** This app's package — matched against each `client` entry's
         *  `client_info.android_client_info.package_name` to pick the right entry
         *  from the project's client list. */
        const val PACKAGE_NAME = "com.dalnetra.app"

        /** Parses a `google-services.json` body. Returns null if the JSON is empty, lacks a
         *  project id or number, has no client for [packageName], or has a blank app id. */
        fun parse(jsonText: String, packageName: String = PACKAGE_NAME): FirebaseConfig? {
            val root = MiniJson.obj(MiniJson.parse(jsonText))
            // An empty root means nothing usable was read, so give up before looking for fields.
            if (root.isEmpty()) return null
            val projectInfo = MiniJson.obj(root["project_info"])
            val projectId = MiniJson.str(projectInfo["project_id"]).orEmpty()
            val projectNumber = MiniJson.str(projectInfo["project_number"]).orEmpty()
            if (projectId.isBlank() || projectNumber.isBlank()) return null

            // The package name must match exactly, case included. When several clients match, the
            // first wins.
            val match = MiniJson.arr(root["client"]).map { MiniJson.obj(it) }.firstOrNull { client ->
                val packageInfo = MiniJson.obj(MiniJson.obj(client["client_info"])["android_client_info"])
                MiniJson.str(packageInfo["package_name"]) == packageName
            } ?: return null

            val clientInfo = MiniJson.obj(match["client_info"])
            val appId = MiniJson.str(clientInfo["mobilesdk_app_id"]).orEmpty()
            // Takes the first entry that has a current_key. This may be empty without rejecting
            // the config.
            val apiKey = MiniJson.arr(match["api_key"])
                .mapNotNull { MiniJson.str(MiniJson.obj(it)["current_key"]) }
                .firstOrNull().orEmpty()
            // client_type 3 is the web OAuth client.
            val webClientId = MiniJson.arr(match["oauth_client"])
                .map { MiniJson.obj(it) }
                .firstOrNull { MiniJson.num(it["client_type"]).toInt() == 3 }
                ?.let { MiniJson.str(it["client_id"]) }
                .orEmpty()

            // Only a blank app id is rejected here. A blank apiKey or webClientId still returns a
            // config, and its configured property is then false.
            if (appId.isBlank()) return null
            return FirebaseConfig(
                projectId = projectId,
                projectNumber = projectNumber,
                storageBucket = MiniJson.str(projectInfo["storage_bucket"]),
                appId = appId,
                apiKey = apiKey,
                webClientId = webClientId,
            )
        }
    }
}
