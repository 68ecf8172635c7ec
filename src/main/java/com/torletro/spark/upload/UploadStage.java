package com.torletro.spark.upload;

/**
 * The order matters: advanceStage moves to the next ordinal.
 */
enum UploadStage {
    INIT, // compute original info and thumbnail
    THUMB, // upload thumbnail
    MAIN, // upload original file
    FINAL // do nothing but inform ui
}
