/* Stand-in for libfribidi: loaded by com.torletro.media.CLMediaInfo before clmf_jni; no Java class
 * declares a native method in it, so it holds no functions. */
