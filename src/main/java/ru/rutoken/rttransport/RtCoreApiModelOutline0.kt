/*
 * Static helpers that wrap a ClassValue lookup and build NIO file exceptions, and one empty
 * method; @JvmStatic lets Java call them as plain static methods.
 */
package ru.rutoken.rttransport

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

object RtCoreApiModelOutline0 {
    /**
     * Looks up the value cached for [type] in [receiver].
     */
    @JvmStatic
    fun getFromCache(receiver: ClassValue<*>, type: Class<*>): Any? {
        // ClassValue computes the value on the first request for a type and returns it again on
        // later calls.
        return receiver.get(type)
    }

    /**
     * @return [NoSuchFileException]
     */
    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
        // The three strings are the file, the other file and the reason, and each may be null.
        return NoSuchFileException(file, other, reason)
    }

    /**
     * @return [FileSystemException]
     */
    @JvmStatic
    fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun noOp() {}
}
