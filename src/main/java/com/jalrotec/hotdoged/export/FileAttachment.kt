/*
 * Carries a local file path, its remote file name and a parameter.
 */
package com.jalrotec.hotdoged.export

data class FileAttachment(val localFilePath:String, val remoteFileName:String, val param:String)
