package com.peldenix.swellandroid.Model

/**
 * Holds an upload's raw bytes together with a file name and MIME type, both reassignable after
 * construction.
 */
class FileUpload (
        val fileData: ByteArray,
        var fileName: String,
        var mimeType: String
)
