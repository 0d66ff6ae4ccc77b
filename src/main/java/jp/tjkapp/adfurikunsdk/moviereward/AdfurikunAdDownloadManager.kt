package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunAdDownloadManager {
    /**
     * Only the last dot counts: "a.b.PNG" gives "png" and "README" gives "".
     */
    companion object {
        /** The file name's extension in lower case, such as "gif", or "" when it has none. */
        fun getFileExtensionSuffix(fileName: String): String = fileName.substringAfterLast('.', "").lowercase()
    }
}
