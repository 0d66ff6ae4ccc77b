package jp.tjkapp.adfurikunsdk.moviereward

/** The options that the app sets for the SDK's ads. */
object AdfurikunMovieOptions {
    /**
     * One value for the whole process: once set, it stays for later ads and tests until it is set
     * back.
     */
    private var soundStatus = AdfurikunSdk.Sound.ENABLE

    fun getSoundStatus(): AdfurikunSdk.Sound = soundStatus

    fun setSoundStatus(status: AdfurikunSdk.Sound) {
        soundStatus = status
    }
}
