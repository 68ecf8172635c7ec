/* Stand-in for libav: loaded by com.torletro.media.CLMediaInfo before clmf_jni; no Java class
 * declares a native method in it, so it holds no functions. */
